/*
 * Immutable Shareable value holding a subject, a full message, an ellipsized message, a link and a
 * browsable flag, all set once through a chain of constructors that each end in the five-argument
 * one.
 */
package com.quavaren.wallaby.data;

public class SimpleShareable implements Shareable {
    private final String _subject;
    private final String _shortMessage;
    private final String _fullMessage;
    private final String _link;
    private final boolean _isBrowsable;

    @Override
    public String getSubject() {
        return _subject;
    }

    @Override
    public String getFullMessage() {
        return _fullMessage;
    }

    @Override
    public String getLink() {
        return _link;
    }

    /**
     * Passes no subject and uses the same text for the full and the ellipsized message; going
     * through the four-argument constructor also makes the item browsable.
     */
    public SimpleShareable(String message, String link) {
        this(null, message, message, link);
    }

    public SimpleShareable(String message, String link, boolean isBrowsable) {
        this (null, message, message, link, isBrowsable);
    }

    /**
     * Defaults the browsable flag to true.
     */
    public SimpleShareable(String subject, String message, String ellipsizedMessage, String link) {
        this(subject, message, ellipsizedMessage, link, true);
    }

    public SimpleShareable(String subject, String message, String ellipsizedMessage, String link, boolean isBrowsable) {
        _subject = subject;
        _shortMessage = ellipsizedMessage;
        _fullMessage = message;
        _link = link;
        _isBrowsable = isBrowsable;
    }
}
