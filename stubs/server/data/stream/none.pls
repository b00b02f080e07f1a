[playlist]
File1=http://localhost:8089/stream/gone.mp3
File2=/stream/art.mp3
