// Stand-in for the voice-ad (Adman) SDK's com.pelrorio.adman.recognition.IVoiceRecognitionListener (not
// served by any registry): the listener IVoiceRecognition.setListener takes; the app calls none of its members.
package com.pelrorio.adman.recognition;

public interface IVoiceRecognitionListener {
}
