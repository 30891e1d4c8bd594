// Stand-in for the host RPC framework's annotation of a request method: service id and request/answer ids.
package com.yy.core.yyp.smart.anotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SmartUri {
    int srvId();

    int signIn();

    int signOut();
}
