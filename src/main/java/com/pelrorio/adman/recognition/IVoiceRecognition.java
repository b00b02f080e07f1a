/*
 * Contract for a recognizer that starts and stops, reports to a listener, takes Bundle settings
 * and exposes an audio stream.
 */
package com.pelrorio.adman.recognition;

import android.os.Bundle;

import java.io.InputStream;

public interface IVoiceRecognition {
	public void start();

	public void stop(final boolean isRealFinish);

	public void setListener(final IVoiceRecognitionListener listener);

    public void setParameters(final Bundle data);

    public InputStream getStreamAudio();
}
