/*
 * Builds query-text fragments from plain strings through static helpers: fetch-join clauses for
 * HQL, an always-empty clause for JDO, and JDBC callable-statement text from a stored-procedure
 * call. The lazily created instance holds no state; every helper is static and can be called
 * without it.
 */
package fr.brinelix.natorb;

import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class NatQL {

    private static final Log logger = LogFactory.getLog(NatQL.class);
    private static NatQL nql;

    private NatQL() {
    }

    public static NatQL getInstance() {
        if (nql == null)
            nql = new NatQL();

        return nql;
    }

    public static String getHqlJoins(final String joins) {
        String hqlStmt = "";

        // Example: "a.items,b" gives " left join fetch a.items left join fetch b", and an empty
        // string gives "".
        StringTokenizer stoken = new StringTokenizer(joins, ",");
        while (stoken.hasMoreTokens())
            hqlStmt = hqlStmt + " left join fetch " + stoken.nextToken();

        return hqlStmt;
    }

    // Consumes the join list but always yields an empty statement
    public static String getJdoJoins(final String joins) {
        String jdoStmt = "";

        StringTokenizer stoken = new StringTokenizer(joins, ",");
        while (stoken.hasMoreTokens())
            stoken.nextToken();

        logger.info(jdoStmt);
        return jdoStmt;
    }

    // Wraps the call in JDBC escape syntax "{ [? =] call ... }" and turns ':' into '?'
    public static String getCallableQuery(final String sqlCall) {
        String callQuery = "";
        String sqlTmp = sqlCall.trim().toLowerCase();

        if (!sqlTmp.startsWith("{"))
            callQuery = "{ ";

        // The test runs on the trimmed, lower-cased text and matches "call" anywhere in it, in any
        // case.
        if (sqlTmp.indexOf("call") < 0) {
            if (sqlTmp.startsWith("?")) {
                // Example: "?=f(x)" splits into "?" and "f(x)" and becomes "{ ? = call f(x) }".
                // The loop puts back any further '=' between the remaining pieces.
                StringTokenizer stoken = new StringTokenizer(sqlCall, "=");
                callQuery = callQuery + stoken.nextToken();
                callQuery = callQuery + " = call ";
                while (stoken.hasMoreTokens()) {
                    callQuery = callQuery + stoken.nextToken();
                    if (stoken.hasMoreTokens())
                        callQuery = callQuery + "=";
                }

            } else {
                // Example: "p(:a)" becomes "{  call p(:a)", then "{  call p(:a) }", and finally "{
                // call p(?a) }" after the colon replacement below.
                callQuery = callQuery + " call " + sqlCall;
            }
        } else {
            callQuery = callQuery + sqlCall;
        }

        // Text that already ends with "}" is left as it is, so a fully braced call gets no second
        // closing brace.
        if (!callQuery.endsWith("}"))
            callQuery = callQuery + " }";

        callQuery = callQuery.replaceAll(":", "?");

        logger.info(callQuery);

        return callQuery;
    }
}
