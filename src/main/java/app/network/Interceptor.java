/*
 * Declares an interceptor that is given a Chain holding the request and Call, and returns a
 * Response.
 */
package app.network;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public interface Interceptor {

    public interface Chain {
        Response proceed(Request httpRequest);

        Call call();

        Request request();
    }

    Response intercept(Chain chain);
}
