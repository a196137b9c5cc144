// Stand-in for the Facebook SDK's CallbackManager (Facebook login is not available here).
package com.facebook;

public interface CallbackManager {
}
