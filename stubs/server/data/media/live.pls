[playlist]
NumberOfEntries=2
File1=http://localhost:8089/media/gone.mp3
File2=http://localhost:8089/media/live.mp3
Title2=WXYZ
Version=2
