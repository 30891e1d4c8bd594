/*
 * Declares an empty type that holds no fields or methods.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.modal;

public class MessageExtra {
}
