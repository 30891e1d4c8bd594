// Stand-in for the host's file-upload (bs2) answer: result 0 on success, response naming the stored file.
package com.yy.core.report;

public class Bs2Response {

    public int result;
    public String response;

    public Bs2Response(int result, String response) {
        this.result = result;
        this.response = response;
    }

    @Override
    public String toString() {
        return "Bs2Response{result=" + result + ", response=" + response + "}";
    }
}
