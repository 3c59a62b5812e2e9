// Stand-in for the Facebook SDK authorization failure (never raised: the login is local).
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
}
