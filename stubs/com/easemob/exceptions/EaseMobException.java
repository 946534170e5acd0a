/*
 * Stands in for Easemob chat SDK 2.x's com.easemob.exceptions.EaseMobException, written from the app's calls:
 * thrown by EMChatManager.createAccountOnServer, the EMGroupManager server calls and the EMMessage attribute
 * getters; the app only catches it.
 */
package com.easemob.exceptions;

public class EaseMobException extends Exception {

    private static final long serialVersionUID = 1L;

    public EaseMobException(String message) {
        super(message);
    }
}
