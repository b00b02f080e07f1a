// Stand-in for the voice-ad (Adman) SDK's module type (the SDK is not served by any registry): what
// Adman.bindModule/unbindModule take, here AdmanVoice and DefaultAdmanView.
package com.pelrorio.adman.module;

public interface IAdmanModule {
}
