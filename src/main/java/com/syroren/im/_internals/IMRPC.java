/*
 * Base class for one protobuf RPC over the Channel. Subclasses fix the request, builder and
 * response types as generic arguments and supply the function name, how the request is filled, and
 * how results are handled. getRequestBytes creates the builder by reflection and sets log id, app
 * id and, when the field exists, self uid. It then lets the subclass fill the builder, serializes
 * the request and records a start time. handleResponse parses the reply the same way, reads its
 * code and msg, routes to the success or error hook, and reports function, elapsed time and code.
 */
package com.syroren.im._internals;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.protobuf.MessageLite;
import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im._internals.log.Log;
import com.syroren.im._internals.log.trace.Trace;
import com.syroren.im._internals.shared.HiidoReporter;
import com.syroren.im._internals.shared.StringChain;
import com.syroren.im.service.Channel;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Locale;

/**
 * Request and Response must be generated protobuf message classes with a static newBuilder, and
 * RequestBuilder must be the type that Request.newBuilder returns, because the cast before
 * buildHummerRequest is unchecked.
 */
public abstract class IMRPC<Request, RequestBuilder, Response> implements Channel.RPC {

    /**
     * getFunctionName joins this prefix and getHummerFunction with a dot, so a subclass returning
     * "Foo" calls "cim.proto.ProxyService.Foo".
     */
    private static final String FunctionNamePrefix = "cim.proto.ProxyService";

    /**
     * Written at the end of getRequestBytes and read in handleResponse, so each instance should
     * carry a single call.
     */
    private long startTs;
    /**
     * Supplies the log id written into the request and traces both the request and response log
     * lines, so the two can be matched.
     */
    private Trace.Flow flow = new Trace.Flow();

    /**
     * Return function name which hummer passed to.
     *
     * @return function name
     */
    public abstract String getHummerFunction();

    /**
     * Build your hummer-request, and complete the builder.
     *
     * @param builder request-builder
     * @throws Throwable request-build-throwable
     */
    public abstract void buildHummerRequest(@NonNull RequestBuilder builder)
            throws Throwable;

    /**
     * Process your hummer-response
     *
     * @param response response
     * @throws Throwable response-process-throwable
     */
    public abstract void handleHummerSuccess(@NonNull Response response)
            throws Throwable;

    /**
     * Process hummer-callback-error
     *
     * @param response response
     * @param error    error
     */
    public abstract void handleHummerError(@Nullable Response response, @NonNull Error error);

    /**
     * Format hummer-request for log
     *
     * @param request request
     * @return string
     */
    public String describeHummerRequest(Request request) {
        return request.toString();
    }

    /**
     * Format hummer-response for log
     *
     * @param response response
     * @return string
     */
    public String describeHummerResponse(@NonNull Response response) {
        return response.toString();
    }

    @Override
    public String serviceName() {
        // Built from the region fields, e.g. area "cn", type "t", name "n" gives
        // "svc_cn_cim_t_n_proxy"; PrefStorage formats the same string for its file name.
        return String.format(Locale.US, "svc_%s_cim_%s_%s_proxy",
                HMRContext.region.area, HMRContext.region.type, HMRContext.region.name);
    }

    @Override
    public String getFunctionName() {
        return FunctionNamePrefix + "." + getHummerFunction();
    }

    @Override
    public String protoType() {
        return "yy-rp-pb";
    }

    public long getLogId() {
        return flow.logId;
    }

    @Override
    public byte[] getRequestBytes() throws Throwable {
        Type genericSuperclass = getClass().getGenericSuperclass();
        // Index 0 is Request; the cast to ParameterizedType only works when the runtime class
        // extends IMRPC directly with concrete type arguments.
        Type type = ((ParameterizedType) genericSuperclass).getActualTypeArguments()[0];
        // Static method, so the receiver passed to invoke is null.
        Object builder = ((Class) type).getMethod("newBuilder").invoke(null);
        if (builder == null) {
            Log.e("IMRPC", Trace.once().method("getRequestBytes")
                    .info("RequestBuilder", null));
        }

        // Other common fields.
        Method method = builder.getClass().getMethod("setLogId", long.class);
        if (method == null) {
            Log.e("IMRPC", Trace.once().method("getRequestBytes")
                    .info("Method setLogId", null));
        }
        // The same log id is shown in the failure log of handleResponse.
        method.invoke(builder, getLogId());

        method = builder.getClass().getMethod("setAppId", long.class);
        if (method == null) {
            Log.e("IMRPC", Trace.once().method("getRequestBytes")
                    .info("Method setAppId", null));
        }
        method.invoke(builder, HMRContext.appId);

        // If has 'selfUid' field
        try {
            // Optional field: a request type without setSelfUid throws NoSuchMethodException,
            // which is swallowed, while any other failure propagates to the caller.
            method = builder.getClass().getMethod("setSelfUid", long.class);
            method.invoke(builder, HMR.getMe().getId());
        } catch (NoSuchMethodException e) {
            // nothing
        }

        method = builder.getClass().getMethod("build");
        if (builder == null) {
            Log.e("IMRPC", Trace.once().method("getRequestBytes")
                    .info("Methodbuilder", null));
        }

        // Runs after the common fields are set, so a subclass can still overwrite them.
        buildHummerRequest((RequestBuilder) builder);
        // Every generated message is a MessageLite, which provides toByteArray.
        MessageLite request = (MessageLite) method.invoke(builder);
        Log.i("IMRPC", flow.trace()
                .method(getHummerFunction())
                .msg("-> {" + describeHummerRequest((Request) request)) + "}");
        // Set just before returning the bytes, so the measured time leaves out building and
        // logging.
        startTs = System.currentTimeMillis();
        return request.toByteArray();
    }

    @Override
    public void handleError(@NonNull Error error) {
        // Transport-level failures carry no response, so the error hook gets null.
        handleHummerError(null, error);
    }

    @Override
    public void handleResponse(@NonNull byte[] responseBytes) throws Throwable {
        Type genericSuperclass = getClass().getGenericSuperclass();
        // Index 2 is Response, following the declaration order of the type parameters.
        Type responseType = ((ParameterizedType) genericSuperclass).getActualTypeArguments()[2];
        if (responseType == null) {
            Log.e("IMRPC", Trace.once().method("handleResponse")
                    .info("错误的HummerRPC继承实现: ", null));
        }
        Method method = ((Class) responseType).getMethod("newBuilder");
        if (method == null) {
            Log.e("IMRPC", Trace.once().method("handleResponse")
                    .info("Method newBuilder: ", null));
        }
        Object responseBuilder = method.invoke(null);
        if (responseBuilder == null) {
            Log.e("IMRPC", Trace.once().method("handleResponse")
                    .info("Object builder: ", null));
        }

        method = responseBuilder.getClass().getMethod("mergeFrom", byte[].class);
        if (method == null) {
            Log.e("IMRPC", Trace.once().method("handleResponse")
                    .info("Method mergeFrom: ", null));
        }

        Method buildMethod = responseBuilder.getClass().getMethod("build");
        if (buildMethod == null) {
            Log.e("IMRPC", Trace.once().method("handleResponse")
                    .info("Method build: ", null));
        }
        // mergeFrom parses the raw bytes into the freshly created builder; build then produces the
        // immutable response.
        method.invoke(responseBuilder, new Object[]{responseBytes});

        Object response = buildMethod.invoke(responseBuilder);
        // Every Response type must expose getCode returning int and getMsg returning String, or
        // getMethod throws NoSuchMethodException.
        Method getCode = response.getClass().getMethod("getCode");
        Method getMsg = response.getClass().getMethod("getMsg");

        if (getCode == null) {
            Log.e("IMRPC", Trace.once().method("handleResponse")
                    .info("Method getCode: ", getCode));
        }
        if (getMsg == null) {
            Log.e("IMRPC", Trace.once().method("handleResponse")
                    .info("Method getMsg: ", getMsg));
        }

        // The reflected result is a boxed Integer, and the cast unboxes it.
        int code = (int) getCode.invoke(response);
        String message = (String) getMsg.invoke(response);
        long elapsed = System.currentTimeMillis() - startTs;
        // Code 0 means success; any other value becomes an Error built from that code and the
        // message.
        if (code == 0) {
            Log.i("IMRPC", flow.trace()
                    .method(getHummerFunction())
                    .msg("<- Succeed {" + describeHummerResponse((Response) response)) + "}");
            handleHummerSuccess((Response) response);
        } else {
            // Failed calls are reported with 0 elapsed time rather than the round trip.
            elapsed = 0;
            Error error = new Error(code, message);
            Log.e("IMRPC", error,
                    flow.trace()
                            .method(getHummerFunction())
                            .msg("<- Failed {" + new StringChain()
                                    .add("logId", getLogId())
                                    .add("response", describeHummerResponse((Response) response))
                                    + "}"));
            handleHummerError((Response) response, error);
        }
        // Runs only when the handler returns normally; an exception from handleHummerSuccess skips
        // the report.
        HiidoReporter.reportReturnCodeTemporary(getHummerFunction(), elapsed, code);
    }
}
