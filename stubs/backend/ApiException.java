/*
 * Stand-in for the app's backend: an error that ends a call with the envelope
 * {"status":"error","code":<code>,"message":<message>}.
 */
package backend;

class ApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    final int code;
    final int httpStatus;

    ApiException(int code, String message) {
        this(code, message, 200);
    }

    ApiException(int code, String message, int httpStatus) {
        super(message);
        this.code = code;
        this.httpStatus = httpStatus;
    }
}
