// Stand-in for sqflite's OperationResult (a result sink whose error takes details and a message), used only by an
// unreachable library fragment (the ReadingCardSupport class body).
package results;

public interface ResultHandler {
    void success(Object result);

    void error(Object details, String message);
}
