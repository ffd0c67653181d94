package com.norvenia.photolab.social.data;

/**
 * The result of a user info request: the user's name, the avatar URL, and the exception of what
 * went wrong, if anything.
 */
public class LoadResult {

    private String userName;

    private String avatarUrl;

    private Exception exception;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
