// Stand-in for the Facebook SDK share content base.
package com.facebook.share.model;

public abstract class ShareContent {
}
