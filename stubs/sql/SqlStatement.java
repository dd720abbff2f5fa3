// Stand-in for sqflite's SqlCommand (sql and arguments), used only by an unreachable library fragment (the
// ReadingCardSupport class body).
package sql;

import java.util.List;

public class SqlStatement {
    public final String sql;
    public final List<?> arguments;

    public SqlStatement(String sql, List<?> arguments) {
        this.sql = sql;
        this.arguments = arguments;
    }
}
