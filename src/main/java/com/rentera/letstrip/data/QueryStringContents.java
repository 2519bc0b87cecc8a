/*
 * Builds SQL text for the app's SQLite database. It covers per-type lists of places, hotels,
 * restaurants and cruises, a view that merges those four types, and searches, favourites,
 * trip-plan entries, check-ins and promotions read through that view. Each per-type builder joins
 * a base table with its item, rate and (except cruise) category tables in one shared column order.
 * It can add a favourite join, then appends the caller's filters and ordering. The view queries
 * need getCreateItemView's view to exist first, and callers supply bind arguments in the order
 * each query's placeholders expect.
 */
package com.rentera.letstrip.data;

import android.support.annotation.Keep;
import android.text.TextUtils;

/**
 * Holds no instance state; each method builds a new string from its arguments and the constants
 * below, so one instance can serve any number of callers.
 */
public class QueryStringContents {

    /***
     * Query places of a category together with the favourite user, using rawQuery
     *
     * @param additionalFilters extra conditions added with AND
     * @param orderColumns      ORDER BY columns, by rate descending when empty
     * @return -
     * "SELECT DISTINCT
     * `place`.`_id`, `place`.`latitude`, `place`.`longitude`, `place`.`categoryid`,
     * `category`.`title` AS `category`,
     * `place_item`.`language`, `place_item`.`title`, `place_item`.`subtitle`,
     * `place_item`.`description`, `place_item`.`address`, `place_item`.`phoneno`,
     * `place_rate`.`numusers`, `place_rate`.`rate`,
     * `favourite`.`userid`
     * FROM `place`
     * LEFT JOIN `place_item` ON `place`.`_id` = `place_item`.`placeid`
     * LEFT JOIN `place_rate` ON `place`.`_id` = `place_rate`.`placeid`
     * LEFT JOIN `category` ON `place`.`categoryid` = `category`.`_id`
     * LEFT JOIN `favourite` ON `place`.`_id` = `favourite`.`refrenceid` AND `favourite`.`type` = 'place' AND `favourite`.`userid` IS ?3
     * WHERE (`place_item`.`language` IS ?1 AND `place`.`categoryid` IS ?2)
     * [AND (
     * //addfilters//
     * )]
     * [ORDER BY //ordercolumns// ]";
     */
    @Keep
    public String queryPlaceWithFavourite(String additionalFilters, String orderColumns) {
        // Bind three arguments in order: language, category id, user id (numbered ?1 to ?3, so
        // the filters' own placeholders follow from ?4). The favourite `type` and `userid` tests
        // sit in the ON clause, so places with no favourite row of the bound user, even ones
        // favourited by other users, still come through with a NULL userid; moved into WHERE they
        // would drop them. Rows with no place_item match have a NULL language and fail the
        // language test.
        String query = "SELECT DISTINCT "
                + COLUMNS_PLACE
                + ", `category`.`title` AS `category`"
                + ", " + COLUMNS_PLACE_ITEM
                + ", " + COLUMNS_PLACE_RATE
                + ", `favourite`.`userid` "
                + "FROM `place` "
                + "LEFT JOIN `place_item` ON `place`.`_id` = `place_item`.`placeid`"
                + " LEFT JOIN `place_rate` ON `place`.`_id` = `place_rate`.`placeid`"
                + " LEFT JOIN `category` ON `place`.`categoryid` = `category`.`_id`"
                + " LEFT JOIN `favourite` ON `place`.`_id` = `favourite`.`refrenceid` AND `favourite`.`type` = 'place' AND `favourite`.`userid` IS ?3"
                + " WHERE (`place_item`.`language` IS ?1 AND `place`.`categoryid` IS ?2)";

        // The filter text goes in verbatim, wrapped in parentheses so an OR inside it stays under
        // the AND. For example, filters `a = 1 OR b = 2` give `... AND (a = 1 OR b = 2)` rather
        // than letting b = 2 bypass the language and category tests. TextUtils.isEmpty treats null
        // and "" alike, so either adds nothing.
        if (!TextUtils.isEmpty(additionalFilters)) {
            query = query + " AND (" + additionalFilters + ")";
        }
        // Caller columns replace the default ordering entirely. With none, rows sort by rate,
        // highest first, and a place with no place_rate row has a NULL rate, which SQLite sorts
        // last in descending order.
        if (!TextUtils.isEmpty(orderColumns)) {
            query = query + " ORDER BY " + orderColumns;
        } else {
            query = query + " ORDER BY `place_rate`.`rate` DESC";
        }
        return query;
    }

    /**
     * Same columns and joins as queryPlaceWithFavourite without the favourite join, so the result
     * has no userid column. Its two plain placeholders bind language then category id; SQLite
     * numbers them 1 and 2, so placeholders inside additionalFilters take the next positions in
     * the argument array.
     */
    @Keep
    public String queryPlace(String additionalFilters, String orderColumns) {
        // `IS` works like `=` but also treats NULL as equal to NULL, so binding a null language
        // selects rows whose place_item join found nothing or whose language is NULL.
        String query = "SELECT DISTINCT "
                + COLUMNS_PLACE
                + ", `category`.`title` AS `category`"
                + ", " + COLUMNS_PLACE_ITEM
                + ", " + COLUMNS_PLACE_RATE
                + " FROM `place`"
                + " LEFT JOIN `place_item` ON `place`.`_id` = `place_item`.`placeid`"
                + " LEFT JOIN `place_rate` ON `place`.`_id` = `place_rate`.`placeid`"
                + " LEFT JOIN `category` ON `place`.`categoryid` = `category`.`_id`"
                + " WHERE (`place_item`.`language` IS ? AND `place`.`categoryid` IS ?)";

        if (!TextUtils.isEmpty(additionalFilters)) {
            query = query + " AND (" + additionalFilters + ")";
        }
        if (!TextUtils.isEmpty(orderColumns)) {
            query = query + " ORDER BY " + orderColumns;
        } else {
            query = query + " ORDER BY `place_rate`.`rate` DESC";
        }
        return query;
    }


    /**
     * Hotel counterpart of queryPlaceWithFavourite, with the same three-argument order and column
     * order, reading hotel_item and hotel_rate and matching favourites of type 'hotel'.
     */
    @Keep
    public String queryHotelWithFavourite(String additionalFilters, String orderColumns) {
        // The second placeholder, `0 IS NOT ?2`, reads no category column. It keeps three bind
        // arguments in the same order as queryPlaceWithFavourite (language, category, user), so
        // one argument array fits every type. The test is true unless the bound value equals 0.
        String query = "SELECT DISTINCT "
                + COLUMNS_HOTEL
                + ", `category`.`title` AS `category`"
                + ", " + COLUMNS_HOTEL_ITEM
                + ", " + COLUMNS_HOTEL_RATE
                + ", `favourite`.`userid` "
                + "FROM `hotel` "
                + "LEFT JOIN `hotel_item` ON `hotel`.`_id` = `hotel_item`.`hotelid`"
                + " LEFT JOIN `hotel_rate` ON `hotel`.`_id` = `hotel_rate`.`hotelid`"
                + " LEFT JOIN `category` ON `hotel`.`categoryid` = `category`.`_id`"
                + " LEFT JOIN `favourite` ON `hotel`.`_id` = `favourite`.`refrenceid` AND `favourite`.`type` = 'hotel' AND `favourite`.`userid` IS ?3"
                + " WHERE (`hotel_item`.`language` IS ?1 AND 0 IS NOT ?2)";

        if (!TextUtils.isEmpty(additionalFilters)) {
            query = query + " AND (" + additionalFilters + ")";
        }
        if (!TextUtils.isEmpty(orderColumns)) {
            query = query + " ORDER BY " + orderColumns;
        } else {
            query = query + " ORDER BY `hotel_rate`.`rate` DESC";
        }
        return query;
    }

    /**
     * Two plain placeholders, language then the value for the `0 IS NOT ?` test, keep the argument
     * shape of queryPlace, so the same two values can be passed for every type.
     */
    @Keep
    public String queryHotel(String additionalFilters, String orderColumns) {
        String query = "SELECT DISTINCT "
                + COLUMNS_HOTEL
                + ", `category`.`title` AS `category`"
                + ", " + COLUMNS_HOTEL_ITEM
                + ", " + COLUMNS_HOTEL_RATE
                + " FROM `hotel`"
                + " LEFT JOIN `hotel_item` ON `hotel`.`_id` = `hotel_item`.`hotelid`"
                + " LEFT JOIN `hotel_rate` ON `hotel`.`_id` = `hotel_rate`.`hotelid`"
                + " LEFT JOIN `category` ON `hotel`.`categoryid` = `category`.`_id`"
                + " WHERE (`hotel_item`.`language` IS ? AND 0 IS NOT ?)";

        if (!TextUtils.isEmpty(additionalFilters)) {
            query = query + " AND (" + additionalFilters + ")";
        }
        if (!TextUtils.isEmpty(orderColumns)) {
            query = query + " ORDER BY " + orderColumns;
        } else {
            query = query + " ORDER BY `hotel_rate`.`rate` DESC";
        }
        return query;
    }


    /**
     * Restaurant rows come out in the same column positions and names as places, because
     * COLUMNS_RESTAURANT_ITEM returns cuisine under the name subtitle; code reading subtitle from
     * this cursor gets the cuisine.
     */
    @Keep
    public String queryRestaurantWithFavourite(String additionalFilters, String orderColumns) {
        String query = "SELECT DISTINCT "
                + COLUMNS_RESTAURANT
                + ", `category`.`title` AS `category`"
                + ", " + COLUMNS_RESTAURANT_ITEM
                + ", " + COLUMNS_RESTAURANT_RATE
                + ", `favourite`.`userid` "
                + "FROM `restaurant` "
                + "LEFT JOIN `restaurant_item` ON `restaurant`.`_id` = `restaurant_item`.`restaurantid`"
                + " LEFT JOIN `restaurant_rate` ON `restaurant`.`_id` = `restaurant_rate`.`restaurantid`"
                + " LEFT JOIN `category` ON `restaurant`.`categoryid` = `category`.`_id`"
                + " LEFT JOIN `favourite` ON `restaurant`.`_id` = `favourite`.`refrenceid` AND `favourite`.`type` = 'restaurant' AND `favourite`.`userid` IS ?3"
                + " WHERE (`restaurant_item`.`language` IS ?1 AND 0 IS NOT ?2)";

        if (!TextUtils.isEmpty(additionalFilters)) {
            query = query + " AND (" + additionalFilters + ")";
        }
        if (!TextUtils.isEmpty(orderColumns)) {
            query = query + " ORDER BY " + orderColumns;
        } else {
            query = query + " ORDER BY `restaurant_rate`.`rate` DESC";
        }
        return query;
    }

    /**
     * Two-placeholder restaurant list without the favourite join; the default order is restaurant
     * rate, highest first, with NULL rates last.
     */
    @Keep
    public String queryRestaurant(String additionalFilters, String orderColumns) {
        String query = "SELECT DISTINCT "
                + COLUMNS_RESTAURANT
                + ", `category`.`title` AS `category`"
                + ", " + COLUMNS_RESTAURANT_ITEM
                + ", " + COLUMNS_RESTAURANT_RATE
                + " FROM `restaurant`"
                + " LEFT JOIN `restaurant_item` ON `restaurant`.`_id` = `restaurant_item`.`restaurantid`"
                + " LEFT JOIN `restaurant_rate` ON `restaurant`.`_id` = `restaurant_rate`.`restaurantid`"
                + " LEFT JOIN `category` ON `restaurant`.`categoryid` = `category`.`_id`"
                + " WHERE (`restaurant_item`.`language` IS ? AND 0 IS NOT ?)";

        if (!TextUtils.isEmpty(additionalFilters)) {
            query = query + " AND (" + additionalFilters + ")";
        }
        if (!TextUtils.isEmpty(orderColumns)) {
            query = query + " ORDER BY " + orderColumns;
        } else {
            query = query + " ORDER BY `restaurant_rate`.`rate` DESC";
        }
        return query;
    }

    /**
     * Cruise queries have no category join. The category column is the constant text 'cruise', and
     * COLUMNS_CRUISE puts jettyid in the categoryid position. The bind order stays language,
     * second value, user, though the second value only feeds the `0 IS NOT` test.
     */
    @Keep
    public String queryCruiseWithFavourite(String additionalFilters, String orderColumns) {
        String query = "SELECT DISTINCT "
                + COLUMNS_CRUISE
                + ", 'cruise' AS `category`"
                + ", " + COLUMNS_CRUISE_ITEM
                + ", " + COLUMNS_CRUISE_RATE
                + ", `favourite`.`userid` "
                + "FROM `cruise` "
                + "LEFT JOIN `cruise_item` ON `cruise`.`_id` = `cruise_item`.`cruiseid`"
                + " LEFT JOIN `cruise_rate` ON `cruise`.`_id` = `cruise_rate`.`cruiseid`"
                + " LEFT JOIN `favourite` ON `cruise`.`_id` = `favourite`.`refrenceid` AND `favourite`.`type` = 'cruise' AND `favourite`.`userid` IS ?3"
                + " WHERE (`cruise_item`.`language` IS ?1 AND 0 IS NOT ?2)";

        if (!TextUtils.isEmpty(additionalFilters)) {
            query = query + " AND (" + additionalFilters + ")";
        }
        if (!TextUtils.isEmpty(orderColumns)) {
            query = query + " ORDER BY " + orderColumns;
        } else {
            query = query + " ORDER BY `cruise_rate`.`rate` DESC";
        }
        return query;
    }

    /**
     * With only the item and rate tables joined, a filter that names the `category` table fails
     * here, unlike in the other three list queries.
     */
    @Keep
    public String queryCruise(String additionalFilters, String orderColumns) {
        String query = "SELECT DISTINCT "
                + COLUMNS_CRUISE
                + ", 'cruise' AS `category`"
                + ", " + COLUMNS_CRUISE_ITEM
                + ", " + COLUMNS_CRUISE_RATE
                + " FROM `cruise`"
                + " LEFT JOIN `cruise_item` ON `cruise`.`_id` = `cruise_item`.`cruiseid`"
                + " LEFT JOIN `cruise_rate` ON `cruise`.`_id` = `cruise_rate`.`cruiseid`"
                + " WHERE (`cruise_item`.`language` IS ? AND 0 IS NOT ?)";

        if (!TextUtils.isEmpty(additionalFilters)) {
            query = query + " AND (" + additionalFilters + ")";
        }
        if (!TextUtils.isEmpty(orderColumns)) {
            query = query + " ORDER BY " + orderColumns;
        } else {
            query = query + " ORDER BY `cruise_rate`.`rate` DESC";
        }
        return query;
    }


    /**
     * Turns a value into a SQL string literal, doubling each single quote so the text cannot end
     * the literal early: it's becomes 'it''s'. String.valueOf turns a null value into the text
     * null, so the result is then the quoted word null, not SQL NULL.
     */
    private static String quoteLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * The four base lists all keep the order id, latitude, longitude, categoryid, so every
     * per-type query starts with the same columns in the same positions.
     */
    private static final String COLUMNS_PLACE =
            "`place`.`_id`, " +
                    "`place`.`latitude`, " +
                    "`place`.`longitude`, " +
                    "`place`.`categoryid`";
    /**
     * A place with item rows in several languages yields one joined row per language; the language
     * test in WHERE keeps one of them.
     */
    private static final String COLUMNS_PLACE_ITEM =
            "`place_item`.`language`, " +
                    "`place_item`.`title`, " +
                    "`place_item`.`subtitle`, " +
                    "`place_item`.`description`, " +
                    "`place_item`.`address`, " +
                    "`place_item`.`phoneno`";
    /**
     * The default ORDER BY of the place queries sorts on this rate column.
     */
    private static final String COLUMNS_PLACE_RATE =
            "`place_rate`.`numusers`, " +
                    "`place_rate`.`rate`";


    private static final String COLUMNS_HOTEL =
            "`hotel`.`_id`, " +
                    "`hotel`.`latitude`, " +
                    "`hotel`.`longitude`, " +
                    "`hotel`.`categoryid`";
    private static final String COLUMNS_HOTEL_ITEM =
            "`hotel_item`.`language`, " +
                    "`hotel_item`.`title`, " +
                    "`hotel_item`.`subtitle`, " +
                    "`hotel_item`.`description`, " +
                    "`hotel_item`.`address`, " +
                    "`hotel_item`.`phoneno`";
    private static final String COLUMNS_HOTEL_RATE =
            "`hotel_rate`.`numusers`, " +
                    "`hotel_rate`.`rate`";


    private static final String COLUMNS_RESTAURANT =
            "`restaurant`.`_id`, " +
                    "`restaurant`.`latitude`, " +
                    "`restaurant`.`longitude`, " +
                    "`restaurant`.`categoryid`";
    /**
     * Only the third column differs from the other item lists: cuisine takes the subtitle alias so
     * restaurant rows line up with the other types.
     */
    private static final String COLUMNS_RESTAURANT_ITEM =
            "`restaurant_item`.`language`, " +
                    "`restaurant_item`.`title`, " +
                    "`restaurant_item`.`cuisine` AS `subtitle`, " +
                    "`restaurant_item`.`description`, " +
                    "`restaurant_item`.`address`, " +
                    "`restaurant_item`.`phoneno`";
    private static final String COLUMNS_RESTAURANT_RATE =
            "`restaurant_rate`.`numusers`, " +
                    "`restaurant_rate`.`rate`";


    /**
     * jettyid is returned under the categoryid name so cruise rows carry the same column names as
     * the other types.
     */
    private static final String COLUMNS_CRUISE =
            "`cruise`.`_id`, " +
                    "`cruise`.`latitude`, " +
                    "`cruise`.`longitude`, " +
                    "`cruise`.`jettyid` AS `categoryid`";
    private static final String COLUMNS_CRUISE_ITEM =
            "`cruise_item`.`language`, " +
                    "`cruise_item`.`title`, " +
                    "`cruise_item`.`subtitle`, " +
                    "`cruise_item`.`description`, " +
                    "`cruise_item`.`address`, " +
                    "`cruise_item`.`phoneno`";
    private static final String COLUMNS_CRUISE_RATE =
            "`cruise_rate`.`numusers`, " +
                    "`cruise_rate`.`rate`";


    /**
     * Returns DDL for view_placeitems, stacking one SELECT per type with UNION ALL. Each branch
     * lists 14 columns in the same order, with a literal type tag after categoryid, because UNION
     * ALL pairs columns by position and takes names from the place branch. The view applies no
     * language filter, so readers filter on language. IF NOT EXISTS makes repeat calls harmless
     * but leaves an existing view's definition unchanged.
     */
    public static String getCreateItemView() {
        String view = "CREATE VIEW IF NOT EXISTS `view_placeitems` AS ";

        //PLACE VIEW
        view = view + "SELECT DISTINCT `place`.`_id`, `place`.`latitude`, `place`.`longitude`, `place`.`categoryid`, 'place' AS `type`";
        view = view + ", `category`.`title` AS `category`";
        view = view + ", `place_item`.`language`, `place_item`.`title`, `place_item`.`subtitle`, `place_item`.`description`, `place_item`.`address`, `place_item`.`phoneno`";
        view = view + ", `place_rate`.`numusers`, `place_rate`.`rate`";
        view = view + " FROM `place`";
        view = view + " LEFT JOIN `place_item` ON `place`.`_id` = `place_item`.`placeid`";
        view = view + " LEFT JOIN `place_rate` ON `place`.`_id` = `place_rate`.`placeid`";
        view = view + " LEFT JOIN `category` ON `place`.`categoryid` = `category`.`_id`";

        //HOTEL VIEW
        view = view + " UNION ALL ";
        // The 'hotel' tag lets later queries join favourites, trip-plan items, check-ins and
        // promotions on type plus id, since ids from different base tables can coincide in the
        // merged view.
        view = view + "SELECT DISTINCT `hotel`.`_id`, `hotel`.`latitude`, `hotel`.`longitude`, `hotel`.`categoryid`, 'hotel' AS `type`";
        view = view + ", `category`.`title` AS `category`";
        view = view + ", `hotel_item`.`language`, `hotel_item`.`title`, `hotel_item`.`subtitle`, `hotel_item`.`description`, `hotel_item`.`address`, `hotel_item`.`phoneno`";
        view = view + ", `hotel_rate`.`numusers`, `hotel_rate`.`rate`";
        view = view + " FROM `hotel`";
        view = view + " LEFT JOIN `hotel_item` ON `hotel`.`_id` = `hotel_item`.`hotelid`";
        view = view + " LEFT JOIN `hotel_rate` ON `hotel`.`_id` = `hotel_rate`.`hotelid`";
        view = view + " LEFT JOIN `category` ON `hotel`.`categoryid` = `category`.`_id`";

        //RESTAURANT VIEW
        view = view + " UNION ALL ";
        view = view + "SELECT DISTINCT `restaurant`.`_id`, `restaurant`.`latitude`, `restaurant`.`longitude`, `restaurant`.`categoryid`, 'restaurant' AS `type`";
        view = view + ", `category`.`title` AS `category`";
        // cuisine must stay in the ninth position, where the other branches have subtitle, or
        // restaurant rows would show cuisine under the wrong column.
        view = view + ", `restaurant_item`.`language`, `restaurant_item`.`title`, `restaurant_item`.`cuisine` AS `subtitle`, `restaurant_item`.`description`, `restaurant_item`.`address`, `restaurant_item`.`phoneno`";
        view = view + ", `restaurant_rate`.`numusers`, `restaurant_rate`.`rate`";
        view = view + " FROM `restaurant`";
        view = view + " LEFT JOIN `restaurant_item` ON `restaurant`.`_id` = `restaurant_item`.`restaurantid`";
        view = view + " LEFT JOIN `restaurant_rate` ON `restaurant`.`_id` = `restaurant_rate`.`restaurantid`";
        view = view + " LEFT JOIN `category` ON `restaurant`.`categoryid` = `category`.`_id`";

        //CRUISE VIEW
        view = view + " UNION ALL ";
        // The cruise branch fills the categoryid and category positions with jettyid and the
        // literal 'cruise' and has no category join, matching queryCruise.
        view = view + "SELECT DISTINCT `cruise`.`_id`, `cruise`.`latitude`, `cruise`.`longitude`, `cruise`.`jettyid` AS `categoryid`, 'cruise' AS `type`";
        view = view + ", 'cruise' AS `category`";
        view = view + ", `cruise_item`.`language`, `cruise_item`.`title`, `cruise_item`.`subtitle`, `cruise_item`.`description`, `cruise_item`.`address`, `cruise_item`.`phoneno`";
        view = view + ", `cruise_rate`.`numusers`, `cruise_rate`.`rate`";
        view = view + " FROM `cruise`";
        view = view + " LEFT JOIN `cruise_item` ON `cruise`.`_id` = `cruise_item`.`cruiseid`";
        view = view + " LEFT JOIN `cruise_rate` ON `cruise`.`_id` = `cruise_rate`.`cruiseid`";

        return view;
    }

    /***
     * Search query by entering a simple text
     * SELECT rowid AS _id, itemId, type, latitude, longitude, categoryid, category, language, title, subtitle
     * FROM view_placeitems
     * WHERE language IS '<language>'
     * [AND (title LIKE '%<search>%')]
     * @param search search text
     */
    public String querySearch(String search, String language) {
        // Both the language and the search text are written into the SQL as literals, so the
        // returned query needs no bind arguments.
        String find = "";
        if (!TextUtils.isEmpty(search)) {
            // quotes are doubled so the text stays inside the SQL literal
            find = "LIKE '%" + search.replace("'", "''") + "%'";
        }
        // rowid is exposed as _id and the item's own id moves to itemId, since a place and a hotel
        // can share the same _id in the view.
        String SEARCH_QUERY =
                "SELECT "
                        + "`rowid` AS `_id`"
                        + ", `view_placeitems`.`_id` AS `itemId`"
                        + ", `view_placeitems`.`type` AS `type` "
                        + ", `view_placeitems`.`latitude` AS `latitude`"
                        + ", `view_placeitems`.`longitude` AS `longitude`"
                        + ", `view_placeitems`.`categoryid` AS `categoryid`"
                        + ", `view_placeitems`.`category` AS `category`"
                        + ", `view_placeitems`.`language` AS `language`"
                        + ", `view_placeitems`.`title` AS `title`"
                        + ", `view_placeitems`.`subtitle` AS `subtitle`"
                        + " FROM `view_placeitems` ";

        SEARCH_QUERY = SEARCH_QUERY + " WHERE `language` IS " + quoteLiteral(language);
        // An empty or null search skips the title test and returns every item in the language.
        // Otherwise the text may appear anywhere in the title: search sea gives `title` LIKE
        // '%sea%', which also matches Seaside because SQLite's LIKE ignores case for ASCII
        // letters. A % or _ in the search text still acts as a wildcard.
        if (!TextUtils.isEmpty(search)) {
            SEARCH_QUERY = SEARCH_QUERY + " AND (`title` " + find + ")";
        }
        return SEARCH_QUERY;
    }
    /***
     * Query items of the given language, with optional filters.
     * SELECT rowid AS _id, itemId, type, latitude, longitude, categoryid, category, language, title, subtitle, description, address, phoneno, numusers, rate
     * FROM view_placeitems
     * WHERE language IS '<language>'
     * [AND (<filters>)]
    */
    public String queryNearest(String filters, String language) {
        // Same row identity as querySearch, plus description, address, phone and rating columns.
        // No ORDER BY or distance test is added, so any narrowing comes only from the filters text
        // and row order is left to SQLite.
        String QUERY =
                "SELECT "
                        + "`rowid` AS `_id`"
                        + ", `view_placeitems`.`_id` AS `itemId`"
                        + ", `view_placeitems`.`type` AS `type` "
                        + ", `view_placeitems`.`latitude` AS `latitude`"
                        + ", `view_placeitems`.`longitude` AS `longitude`"
                        + ", `view_placeitems`.`categoryid` AS `categoryid`"
                        + ", `view_placeitems`.`category` AS `category`"
                        + ", `view_placeitems`.`language` AS `language`"
                        + ", `view_placeitems`.`title` AS `title`"
                        + ", `view_placeitems`.`subtitle` AS `subtitle`"
                        + ", `view_placeitems`.`description` AS `description`"
                        + ", `view_placeitems`.`address` AS `address`"
                        + ", `view_placeitems`.`phoneno` AS `phoneno`"
                        + ", `view_placeitems`.`numusers` AS `numusers`"
                        + ", `view_placeitems`.`rate` AS `rate`"
                        + " FROM `view_placeitems` ";

        // The language is inlined with quoteLiteral, so any placeholders in filters are the
        // query's only ones and start at position 1.
        QUERY = QUERY + " WHERE `language` IS " + quoteLiteral(language);
        if (!TextUtils.isEmpty(filters)) {
            QUERY = QUERY + " AND (" + filters + ")";
        }
        return QUERY;
    }


    /***
     * Get the favourite items of a user, most recently updated first.
     * SELECT
     * `view_placeitems`.`_id`,
     * `view_placeitems`.`type`,
     * `view_placeitems`.`latitude`,
     * `view_placeitems`.`longitude`,
     * `view_placeitems`.`categoryid`,
     * `view_placeitems`.`category`,
     * `view_placeitems`.`language`,
     * `view_placeitems`.`title`,
     * `view_placeitems`.`subtitle`,
     * `view_placeitems`.`description`,
     * `view_placeitems`.`address`,
     * `view_placeitems`.`phoneno`,
     * `view_placeitems`.`numusers`,
     * `view_placeitems`.`rate`,
     * `favourite`.`userid`,
     * `favourite`.`refrenceid`
     * FROM `view_placeitems`
     * LEFT JOIN `favourite` ON `view_placeitems`.`type` = `favourite`.`type`  AND `view_placeitems`.`_id` = `favourite`.`refrenceid`
     * WHERE (`view_placeitems`.`language` IS ? AND `favourite`.`userid` IS ?)
     * ORDER BY `favourite`.`updated_date` DESC
     */
    @Keep
    public String queryUserFavourite(String filters, String orderby) {
        // Takes two bind arguments, language then user id. The userid test sits in WHERE rather
        // than ON, so a view row whose favourite join found nothing has a NULL userid and drops
        // out when a non-null user id is bound. That leaves only that user's favourites, unlike
        // queryPlaceWithFavourite, which keeps all items.
        String getQuery = "SELECT ";

        getQuery = getQuery + "  `view_placeitems`.`_id` AS `_id`";
        getQuery = getQuery + ", `view_placeitems`.`type` AS `type` ";
        getQuery = getQuery + ", `view_placeitems`.`latitude` AS `latitude`";
        getQuery = getQuery + ", `view_placeitems`.`longitude` AS `longitude`";
        getQuery = getQuery + ", `view_placeitems`.`categoryid` AS `categoryid`";
        getQuery = getQuery + ", `view_placeitems`.`category` AS `category`";
        getQuery = getQuery + ", `view_placeitems`.`language` AS `language`";
        getQuery = getQuery + ", `view_placeitems`.`title` AS `title`";
        getQuery = getQuery + ", `view_placeitems`.`subtitle` AS `subtitle`";
        getQuery = getQuery + ", `view_placeitems`.`description` AS `description`";
        getQuery = getQuery + ", `view_placeitems`.`address` AS `address`";
        getQuery = getQuery + ", `view_placeitems`.`phoneno` AS `phoneno`";
        getQuery = getQuery + ", `view_placeitems`.`numusers` AS `numusers`";
        getQuery = getQuery + ", `view_placeitems`.`rate` AS `rate`";
        getQuery = getQuery + ", `favourite`.`userid` AS `userid`";
        getQuery = getQuery + ", `favourite`.`refrenceid` AS `refrenceid`";
        getQuery = getQuery + " FROM `view_placeitems` ";
        // The join needs both type and id because ids from different base tables can coincide in
        // the merged view.
        getQuery = getQuery + " LEFT JOIN `favourite` ON `view_placeitems`.`type` = `favourite`.`type`  AND `view_placeitems`.`_id` = `favourite`.`refrenceid`";
        getQuery = getQuery + " WHERE (`view_placeitems`.`language` IS ? AND `favourite`.`userid` IS ?)";
        // Favourites are listed newest first by their updated_date.
        getQuery = getQuery + " ORDER BY `favourite`.`updated_date` DESC";
        return getQuery;
    }

    /***
     * Get a list of places in a trip plan.
     * SELECT
     * `tripplan_item`.`_id`,
     * `tripplan_item`.`tripplanid`,
     * `tripplan_item`.`type`,
     * `tripplan_item`.`refrenceid`,
     * `tripplan_item`.`remark`,
     * `tripplan_item`.`updated_date`,
     * `view_placeitems`.`latitude`,
     * `view_placeitems`.`longitude`,
     * `view_placeitems`.`categoryid`,
     * `view_placeitems`.`category`,
     * `view_placeitems`.`language`,
     * `view_placeitems`.`title`,
     * `view_placeitems`.`subtitle`,
     * `view_placeitems`.`description`,
     * `view_placeitems`.`address`,
     * `view_placeitems`.`phoneno`,
     * `view_placeitems`.`numusers`,
     * `view_placeitems`.`rate`
     * FROM `view_placeitems`
     * LEFT JOIN `tripplan_item` ON `view_placeitems`.`type` = `tripplan_item`.`type`  AND `view_placeitems`.`_id` = `tripplan_item`.`refrenceid`
     * WHERE (`view_placeitems`.`language` IS ? AND `tripplan_item`.`tripplanid` IS ?)
     * ORDER BY <orderby> or `tripplan_item`.`updated_date` DESC
     */
    @Keep
    public String queryUserTripPlan(String filters, String orderby) {
        // Two bind arguments, language then trip plan id. The identity columns come from
        // tripplan_item, so _id is the plan entry's own id and type plus refrenceid point back to
        // the item; only the display columns come from the view.
        String QUERY = "SELECT ";

        QUERY = QUERY + "  `tripplan_item`.`_id`, `tripplan_item`.`tripplanid`, `tripplan_item`.`type`";
        QUERY = QUERY + ", `tripplan_item`.`refrenceid`, `tripplan_item`.`remark`, `tripplan_item`.`updated_date`";

        QUERY = QUERY + ", `view_placeitems`.`latitude` AS `latitude`";
        QUERY = QUERY + ", `view_placeitems`.`longitude` AS `longitude`";
        QUERY = QUERY + ", `view_placeitems`.`categoryid` AS `categoryid`";
        QUERY = QUERY + ", `view_placeitems`.`category` AS `category`";
        QUERY = QUERY + ", `view_placeitems`.`language` AS `language`";
        QUERY = QUERY + ", `view_placeitems`.`title` AS `title`";
        QUERY = QUERY + ", `view_placeitems`.`subtitle` AS `subtitle`";
        QUERY = QUERY + ", `view_placeitems`.`description` AS `description`";
        QUERY = QUERY + ", `view_placeitems`.`address` AS `address`";
        QUERY = QUERY + ", `view_placeitems`.`phoneno` AS `phoneno`";
        QUERY = QUERY + ", `view_placeitems`.`numusers` AS `numusers`";
        QUERY = QUERY + ", `view_placeitems`.`rate` AS `rate`";

        QUERY = QUERY + " FROM `view_placeitems`";
        QUERY = QUERY + " LEFT JOIN `tripplan_item` ON `view_placeitems`.`type` = `tripplan_item`.`type`  AND `view_placeitems`.`_id` = `tripplan_item`.`refrenceid`";
        // As in queryUserFavourite, the tripplanid test in WHERE drops view rows outside the bound
        // plan, because their LEFT JOIN leaves tripplanid NULL.
        QUERY = QUERY + " WHERE (`view_placeitems`.`language` IS ? AND `tripplan_item`.`tripplanid` IS ?)";
        // orderby replaces the default completely; without it the most recently updated plan
        // entries come first.
        if (!TextUtils.isEmpty(orderby)) {
            QUERY = QUERY + " ORDER BY " + orderby;
        } else {
            QUERY = QUERY + " ORDER BY `tripplan_item`.`updated_date` DESC";
        }
        return QUERY;
    }

    /***
     * Get a list of user checkins with the title of the checked-in item.
     * SELECT
     * `checkin`.`_id`,
     * `checkin`.`userid`,
     * `checkin`.`type`,
     * `checkin`.`latitude`,
     * `checkin`.`longitude`,
     * `checkin`.`refrenceid`,
     * `checkin`.`statustext`,
     * `checkin`.`updated_date`,
     * `view_placeitems`.`title` AS title,
     * `view_placeitems`.`subtitle` AS subtitle
     * FROM `checkin`
     * LEFT JOIN `view_placeitems` ON `checkin`.`refrenceid` = `view_placeitems`.`_id` AND `checkin`.`type` = `view_placeitems`.`type`
     * WHERE (`view_placeitems`.`language` IS ? OR `view_placeitems`.`language` IS NULL)
     * [AND (<filters>)]
     * [ORDER BY <orderby>]
     */
    @Keep
    public String queryUserCheckin(String filters, String orderby) {
        // Starts from checkin, so each check-in survives the join even when its item is missing
        // from the view. Takes one bind argument, the language; placeholders in filters follow it.
        String getQuery = "SELECT ";
        getQuery = getQuery + "  `checkin`.`_id`, `checkin`.`userid`, `checkin`.`type`, `checkin`.`latitude`";
        getQuery = getQuery + ", `checkin`.`longitude`, `checkin`.`refrenceid`, `checkin`.`statustext`, `checkin`.`updated_date`";
        getQuery = getQuery + ", `view_placeitems`.`title` AS `title`";
        getQuery = getQuery + ", `view_placeitems`.`subtitle` AS `subtitle`";
        getQuery = getQuery + " FROM `checkin`";
        getQuery = getQuery + " LEFT JOIN `view_placeitems` ";
        getQuery = getQuery + " ON `checkin`.`refrenceid` = `view_placeitems`.`_id`  AND `checkin`.`type` = `view_placeitems`.`type` ";
        // The IS NULL branch keeps check-ins with no matching view row, which then carry NULL
        // title and subtitle; without it those check-ins would vanish from the list.
        getQuery = getQuery + " WHERE (`view_placeitems`.`language` IS ? OR `view_placeitems`.`language` IS NULL)";
        if (!TextUtils.isEmpty(filters)) {
            getQuery = getQuery + " AND (" + filters + ")";
        }
        // No default ordering is applied, unlike queryUserTripPlan, so without orderby the row
        // order is left to SQLite.
        if (!TextUtils.isEmpty(orderby)) {
            getQuery = getQuery + " ORDER BY " + orderby;
        }
        return getQuery;
    }

    /***
     * Find a promotion feed.
     * SELECT
     * <all promotion columns>,
     * `view_placeitems`.`categoryid`
     * FROM promotion
     * LEFT JOIN `view_placeitems` ON `promotion`.`refrenceid` = `view_placeitems`.`_id` AND `promotion`.`type` = `view_placeitems`.`type`
     * WHERE (`view_placeitems`.`language` IS 'en' OR `view_placeitems`.`language` IS NULL)
     * [AND (<filters>)]
     * [ORDER BY <orderby>]
     */
    @Keep
    public String queryPromotion(String filters, String orderby) {
        // Selects every promotion column plus the linked item's categoryid. The language is fixed
        // to 'en' in the SQL, so the query binds nothing itself and placeholders in filters start
        // at position 1.
        String getQuery = "SELECT ";
        String getColumns = "";
        // Builds a comma-separated, table-qualified column list: the first name starts the string
        // and each later one is prefixed with a comma. For example, names _id and type with table
        // name promotion give `promotion`.`_id`, `promotion`.`type`.
        for (String col : DataContents.TABLE_PROMOTION.getColumnNames()) {
            if (TextUtils.isEmpty(getColumns)) {
                getColumns = "`" + DataContents.TABLE_PROMOTION.getTableName() + "`.`" + col + "`";
            } else {
                getColumns += ", `" + DataContents.TABLE_PROMOTION.getTableName() + "`.`" + col + "`";
            }
        }
        getQuery += getColumns + ", `view_placeitems`.`categoryid`";
        getQuery += " FROM " + DataContents.TABLE_PROMOTION.getTableName();
        getQuery = getQuery + " LEFT JOIN `view_placeitems` ";
        // The ON clause names `promotion` directly, so it resolves only when TABLE_PROMOTION's
        // table name is promotion.
        getQuery = getQuery + " ON `promotion`.`refrenceid` = `view_placeitems`.`_id`  AND `promotion`.`type` = `view_placeitems`.`type` ";
        // The IS NULL branch keeps promotions with no matching view row; their categoryid column
        // is then NULL.
        getQuery += " WHERE (`view_placeitems`.`language` IS 'en' OR `view_placeitems`.`language` IS NULL)";
        if (!TextUtils.isEmpty(filters)) {
            getQuery = getQuery + " AND (" + filters + ")";
        }
        if (!TextUtils.isEmpty(orderby)) {
            getQuery = getQuery + " ORDER BY " + orderby;
        }

        return getQuery;
    }
}
