/*
 * Gathers the Live SDK's errors under one base class, with a nested subclass for each kind of
 * failure. A caller can catch LiveSDKException for all of them and use instanceof to tell them
 * apart, as LiveServiceTest does. Subclasses that have only the no-argument constructor carry no
 * message, so their getMessage returns null.
 */
package com.telvolor.android.livesdk;

import java.io.IOException;
import java.io.Serializable;

/**
 * Base of every error the Live SDK reports. It is Serializable, so LiveService can send it to the
 * host app under LiveService.CAUSE.
 */
public class LiveSDKException extends Exception implements Serializable {

    public LiveSDKException() {
        super();
    }

    public LiveSDKException(String message) {
        super(message);
    }

    public LiveSDKException(String message, Throwable cause) {
        super(message, cause);
    }

    public static class AccessForbiddenException extends LiveSDKException {
        public AccessForbiddenException(String message) { super(message); }
    }

    /**
     * LiveServiceTest expects this when authorize is called a second time while a learner is
     * already stored.
     */
    public static class AlreadyAuthorizedException extends LiveSDKException {
        public AlreadyAuthorizedException(String message) { super(message); }
    }

    public static class AuthorizationException extends LiveSDKException {
        public AuthorizationException(String message) { super(message); }
    }

    /**
     * Utils.ensureNonNull throws this with the index of the first null argument; a null third
     * argument gives "Argument 2 must not be null.".
     */
    public static class CheckedNullException extends LiveSDKException {
        public CheckedNullException(String message) { super(message); }
    }

    public static class CipherNotValidException extends LiveSDKException {
        public CipherNotValidException(String message, Throwable cause) { super(message, cause); }
    }

    public static class DeauthorizationException extends LiveSDKException {
        public DeauthorizationException(String message) { super(message); }
    }

    public static class DeviceNotSupportedException extends LiveSDKException {
    }

    public static class InitializationException extends LiveSDKException {
    }

    public static class InvalidAuthorizationException extends LiveSDKException {
        public InvalidAuthorizationException(String message) { super(message); }
    }

    public static class InvalidRequestException extends LiveSDKException {
        public InvalidRequestException(String message) { super(message); }
    }

    public static class InvalidSessionStatusException extends LiveSDKException {
    }

    public static class LatestSessionRequestIdNotStoredException extends LiveSDKException {
        public LatestSessionRequestIdNotStoredException(String message) { super(message); }
    }

    public static class LatestSessionTypeNotStoredException extends LiveSDKException {
        public LatestSessionTypeNotStoredException(String message) { super(message); }
    }

    /**
     * Reported for a failed network call, either with a plain message or wrapping the IOException
     * or InterruptedException that stopped it.
     */
    public static class NetworkException extends LiveSDKException {
        public NetworkException(String message) { super(message); }
        /**
         * Copies the cause's message and keeps the cause, so getMessage is null whenever the
         * IOException had no message.
         */
        public NetworkException(IOException cause) { super(cause.getMessage(), cause); }
        public NetworkException(InterruptedException cause) { super(cause.getMessage(), cause); }
    }

    public static class NetworkUnavailableException extends LiveSDKException {
    }

    /**
     * LiveServiceTest expects this for a session request id the API does not know.
     */
    public static class ResourceNotFoundException extends LiveSDKException {
        public ResourceNotFoundException(String message) { super(message); }
    }

    /**
     * LiveServiceTest expects this when a session request that was canceled is started.
     */
    public static class SessionCanceledException extends LiveSDKException {
    }

    public static class SessionException extends LiveSDKException {
    }

    public static class UnhandledExerciseResultException extends LiveSDKException {
    }

    /**
     * LiveServiceTest expects this when a call that needs the token comes after deauthorize.
     */
    public static class UserNotAuthorizedException extends LiveSDKException {
        public UserNotAuthorizedException(String message) { super(message); }
    }
}
