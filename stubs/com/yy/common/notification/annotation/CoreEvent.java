// Stand-in for the host notification centre's annotation of a method that receives a core client's notifications.
package com.yy.common.notification.annotation;

import com.yy.common.notification.ThreadMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CoreEvent {
    Class<?> coreClientClass();

    ThreadMode threadMode() default ThreadMode.UI;
}
