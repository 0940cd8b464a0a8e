package com.elvavo.database;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Factory class of Cursors used by specific, often-used query (like query which involve many complex options).
 */
public class ElvavoCursorFactory extends CursorFactory {
    /**
     * Rows with the same name and phone and email set versions collapse into one row in
     * queryNativeContact.
     */
    private static final String groupByColumns = "displayName,phoneSetVersion,emailSetVersion";

    /**
     * One slot longer than the table columns: slot 0 holds the aggregated id and the rest hold the
     * plain columns.
     */
    private static final String[] nativeContactColumns = new String[DBNativeContact.TABLE_COLUMNS.length + 1];

    static {
        // MIN(_id) gives each group one id and keeps the _id column name that Android cursor
        // adapters look up.
        nativeContactColumns[0] = "MIN(_id) AS _id";
        // Example: for columns {a, b} the array becomes {"MIN(_id) AS _id", a, b}.
        System.arraycopy(DBNativeContact.TABLE_COLUMNS, 0, nativeContactColumns, 1, DBNativeContact.TABLE_COLUMNS.length);
    }

    /**
     * Query a Elvavo contact via given filter.
     *
     * @param contactIDExclusionList An optional List holding contactID to be excluded.
     * @param jidExclusionList       An optional List holding JID to be excluded.
     * @param searchDisplayName      An optional searchDisplayName, partial match will be performed based on this.
     * @param jidDomainFilter        An optional JID domain to be included.
     * @param order                  An optional listing order.
     * @param limit                  An optional limit.
     * @return A Cursor hold the query result.
     */
    public static Cursor queryElvavoContact(@Nullable List<Long> contactIDExclusionList,
                                           @Nullable List<String> jidExclusionList,
                                           @Nullable String searchDisplayName,
                                           @Nullable String jidDomainFilter,
                                           @Nullable String order,
                                           @Nullable String limit) {
        StringBuilder whereClause = new StringBuilder();
        // A null or empty list adds no clause.
        if (contactIDExclusionList != null && !contactIDExclusionList.isEmpty()) {
            for (int i = 0; i < contactIDExclusionList.size(); i++) {
                if (i == 0) {
                    // The first element opens the clause and later ones are comma-separated.
                    // Example: [3, 7] gives contactId NOT IN ('3','7').
                    whereClause.append("contactId").append(" NOT IN (");
                } else {
                    whereClause.append(',');
                }
                whereClause.append("'").append(contactIDExclusionList.get(i)).append("'");
            }
            whereClause.append(')');
        }

        if (jidExclusionList != null && !jidExclusionList.isEmpty()) {
            for (int i = 0; i < jidExclusionList.size(); i++) {
                if (i == 0) {
                    // AND is added only when an earlier clause was written.
                    if (whereClause.length() > 0) {
                        whereClause.append(" AND ");
                    }
                    whereClause.append("jid").append(" NOT IN (");
                } else {
                    whereClause.append(',');
                }
                // escape single quotes so the value stays inside the SQL literal
                whereClause.append("'").append(String.valueOf(jidExclusionList.get(i)).replace("'", "''")).append("'");
            }
            whereClause.append(')');
        }

        String args[] = null;
        if (searchDisplayName != null) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            // the search term is passed as a selection argument
            whereClause.append("displayName like ?");
            // Wrapped in % on both sides for a contains-match, e.g. "an" matches "Anna".
            args = new String[]{"%" + searchDisplayName + "%"};
        }

        if (jidDomainFilter != null) {
            if (whereClause.length() > 0) {
                whereClause.append(" AND ");
            }
            whereClause.append("jid");
            whereClause.append(" like '%@");
            whereClause.append(jidDomainFilter.replace("'", "''"));
            whereClause.append("'");
        }

        String sortOrder = order != null ? order : "pinYinName ASC";

        return query(ElvavoTable.ElvavoUserView, null, whereClause.toString(), args, null, null, sortOrder, limit);
    }

    /**
     * Query a native contact via given filter.
     *
     * @param order     An optional listing order.
     * @param limit     An optional limit.
     * @param selection An optional SELECTION for WHERE clause.
     * @param selArgs   An optional selection argument.
     * @return A Cursor hold the query result.
     */
    public static Cursor queryNativeContact(String order, String limit, String selection, String[] selArgs) {
        String sortOrder = order != null ? order : "pinYinName ASC";

        // "_id != -1" is always present; a caller selection is joined in front of it with AND.
        String whereClause = TextUtils.isEmpty(selection) ? "_id!= -1" : selection + " AND _id!= -1";

        // Grouping together with MIN(_id) returns one row for each set of duplicates.
        return query(ElvavoTable.NativeContact, nativeContactColumns, whereClause, selArgs, groupByColumns, null, sortOrder, limit);
    }

    /**
     * Query a recommendation friend list via given selection criteria and limit,
     * excluding suggested profiles whose jid is already a ElvavoUser.
     *
     * @return A Cursor hold the query result.
     */
    public static Cursor queryRecommendationFriends(String selection, String[] selectionArgs, String orderBy, String limit) {
        StringBuilder whereClause = new StringBuilder();
        // A caller selection, if given, is joined with AND to the exclusion of JIDs already stored
        // as ElvavoUser.
        if (!Strings.isNullOrEmpty(selection)) {
            whereClause.append(selection);
            whereClause.append(" AND ");
        }
        // jid is qualified with the table name so it refers to the outer SuggestedProfile row and
        // not to the subquery.
        whereClause.append(ElvavoTable.SuggestedProfile.getTableName()).append(".").append("jid").append(" NOT IN ( SELECT ").append("jid").append(" FROM ").append(ElvavoTable.ElvavoUser.getTableName()).append(" )");

        return query(ElvavoTable.SuggestedProfile, null, whereClause.toString(), selectionArgs,
                null, null, orderBy, limit);
    }

    /**
     * Query ElvavoUser via given JID and move to the first element using {@link android.database.Cursor#moveToFirst()}.
     *
     * @return A Cursor hold the query result.
     */
    static Cursor queryElvavoUserByJid(String jid) {
        String whereClause = "jid=?";

        // The stored jid is compared exactly against the parseBareAddress result.
        String[] selArgs = new String[]{ElvavoStringUtils.parseBareAddress(jid)};

        Cursor cursor = query(ElvavoTable.ElvavoUser, null, whereClause, selArgs, null, null, "contactId ASC", null);
        // The cursor is positioned on the first row. Callers must still check that it has rows,
        // and they own closing it.
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
        }

        return cursor;
    }

    /**
     * Rows for one contact, matching either the single jid or every jid not in the list. When both
     * are given, jid wins and the list is ignored.
     */
    static Cursor queryElvavoUserByContactAndJid(long contactId, @Nullable List<String> jids, @Nullable String jid) {
        StringBuilder whereClause = new StringBuilder();
        String args[] = null;

        // contactId is a long, so it is written into the SQL directly without quoting.
        whereClause.append("contactId").append(" = ").append(contactId).append(" AND ").append("jid");

        if (jid != null) {
            whereClause.append("=?");
            args = new String[]{jid};
        } else {
            if (jids != null && jids.size() != 0) {
                whereClause.append(" NOT IN (");
                StringBuilder builder = new StringBuilder();

                for (String uid : jids) {
                    if (builder.length() > 1) {
                        builder.append(',');
                    }

                    // escape single quotes so the value stays inside the SQL literal
                    builder.append("'").append(String.valueOf(uid).replace("'", "''")).append("'");
                }

                whereClause.append(builder);
                whereClause.append(")");
            } else {
                whereClause.append(" NOT IN ()");
            }
        }

        Cursor cursor = query(ElvavoTable.ElvavoUser, null, whereClause.toString(), args, null, null, "jid ASC", null);
        if (cursor != null && !cursor.isClosed()) {
            cursor.moveToFirst();
        }

        return cursor;
    }
}
