// Stand-in for the host's IM server answer bean IntimacyConfigBean (used as a type only).
package com.yy.core.im.bean;

public class IntimacyConfigBean {
}
