/*
 * Lets callers register and unregister listeners that receive back-button events through
 * onBackButtonIntercepted.
 */
package com.quavaren.wallaby;

public interface BackButtonInterceptorInterface {
    void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);
    void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);

    interface OnBackButtonInterceptedInterface {
        void onBackButtonIntercepted();
    }
}
