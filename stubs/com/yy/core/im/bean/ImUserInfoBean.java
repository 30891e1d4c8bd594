// Stand-in for the host's IM server answer bean ImUserInfoBean (used as a type only).
package com.yy.core.im.bean;

public class ImUserInfoBean {
}
