package app.network;

public interface Interceptor {

    public interface Chain {
        HttpResponse proceed(HttpRequest httpRequest);

        Call call();

        HttpRequest request();
    }

    /**
     * An implementation can call chain.proceed to get the response for a request.
     */
    HttpResponse intercept(Chain chain);
}
