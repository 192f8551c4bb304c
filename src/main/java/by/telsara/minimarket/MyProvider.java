package by.telsara.minimarket;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class MyProvider extends ContentProvider {

    // доступ к БД
    AppSQLData db;

    // константы для БД
    // БД
    static final String TRANS_TABLE = "Transactions";
    static final String SETTING_TABLE = "Settings";
    static final String BILLS_TABLE = "Bills";
    static final String PHOTOS_TABLE = "Photos";
    static final String CLIENTS_TABLE = "Clients";
    static final String GROUPS_TABLE = "Groups";
    static final String GOODS_TABLE = "Goods";


    // наименования полей для некоторых таблиц
    // id
    private static final String TRANS_ID = "_ID";
    private static final String SETTINGS_ID = "_ID";
    private static final String PHOTO_ID = "_ID";
    private static final String BILLS_ID = "_ID";
    private static final String CLIENT_ID = "_ID";
    private static final String GROUP_ID = "_ID";

    /**
     * Package-visible, unlike the other id names, so other classes of the package can refer to the
     * goods key column.
     */
    static final String GOODS_ID = "_ID";
    /**
     * @see {@link by.telsara.minimarket.AppSQLData}
     */
    static final String GOODS_NAME = "Name";
    private static final String GROUP_NAME = "Name";
    private static final String CLIENT_NAME = "Name";


    // authority: уникальное имя провайдера
    static final String AUTHORITY = "by.telsara.minimarket.MyProvider";

    // путь для обработки Uri
    static final String GOODS_PATH = "goods";
    static final String GROUPS_PATH = "groups";
    static final String CLIENTS_PATH = "clients";
    static final String TRANS_PATH = "trans";
    static final String PHOTOS_PATH = "photos";
    static final String BILLS_PATH = "bills";
    static final String SETTINGS_PATH = "settings";

    // Общее Uri
    public static final Uri GOODS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + GOODS_PATH);
    public static final Uri GROUPS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + GROUPS_PATH);
    public static final Uri CLIENTS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + CLIENTS_PATH);
    public static final Uri TRANS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + TRANS_PATH);
    public static final Uri PHOTOS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + PHOTOS_PATH);
    public static final Uri BILLS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + BILLS_PATH);
    public static final Uri SETTINGS_CONTENT_URI = Uri.parse("content://"
            + AUTHORITY + "/" + SETTINGS_PATH);


    // Общий вид для множества строк
    static final String GOODS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + "." + GOODS_PATH;
    static final String GROUPS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + "." + GROUPS_PATH;
    static final String CLIENTS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + "." + CLIENTS_PATH;
    static final String TRANS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + "." + TRANS_PATH;
    static final String PHOTOS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + "." + PHOTOS_PATH;
    static final String BILLS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + "." + BILLS_PATH;
    static final String SETTINGS_CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
            + AUTHORITY + "." + SETTINGS_PATH;

    // Общий вид для отдельной строки
    static final String GOODS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + "." + GOODS_PATH;
    static final String GROUPS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + "." + GROUPS_PATH;
    static final String CLIENTS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + "." + CLIENTS_PATH;
    static final String TRANS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + "." + TRANS_PATH;
    static final String PHOTOS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + "." + PHOTOS_PATH;
    static final String BILLS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + "." + BILLS_PATH;
    static final String SETTINGS_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
            + AUTHORITY + "." + SETTINGS_PATH;

    // UriMatcher
    // общий Uri
    static final int URI_GOODS = 1;
    static final int URI_GROUPS = 2;
    static final int URI_CLIENTS = 3;
    static final int URI_TRANS = 4;
    static final int URI_PHOTOS = 5;
    static final int URI_BILLS = 6;
    static final int URI_SETTINGS = 7;

    // Uri с ID
    static final int URI_GOODS_ID = 8;
    static final int URI_GROUPS_ID = 9;
    static final int URI_CLIENTS_ID = 10;
    static final int URI_TRANS_ID = 11;
    static final int URI_PHOTOS_ID = 12;
    static final int URI_BILLS_ID = 13;
    static final int URI_SETTINGS_ID = 14;

    // описание и создание UriMatcher
    private static final UriMatcher uriMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI(AUTHORITY, GOODS_PATH, URI_GOODS);
        uriMatcher.addURI(AUTHORITY, GOODS_PATH + "/#", URI_GOODS_ID);

        uriMatcher.addURI(AUTHORITY, GROUPS_PATH, URI_GROUPS);
        uriMatcher.addURI(AUTHORITY, GROUPS_PATH + "/#", URI_GROUPS_ID);

        uriMatcher.addURI(AUTHORITY, CLIENTS_PATH, URI_CLIENTS);
        uriMatcher.addURI(AUTHORITY, CLIENTS_PATH + "/#", URI_CLIENTS_ID);

        uriMatcher.addURI(AUTHORITY, TRANS_PATH, URI_TRANS);
        uriMatcher.addURI(AUTHORITY, TRANS_PATH + "/#", URI_TRANS_ID);

        uriMatcher.addURI(AUTHORITY, PHOTOS_PATH, URI_PHOTOS);
        uriMatcher.addURI(AUTHORITY, PHOTOS_PATH + "/#", URI_PHOTOS_ID);

        uriMatcher.addURI(AUTHORITY, BILLS_PATH, URI_BILLS);
        uriMatcher.addURI(AUTHORITY, BILLS_PATH + "/#", URI_BILLS_ID);

        uriMatcher.addURI(AUTHORITY, SETTINGS_PATH, URI_SETTINGS);
        uriMatcher.addURI(AUTHORITY, SETTINGS_PATH + "/#", URI_SETTINGS_ID);
    }


    // тег для логов
    final String LOG_TAG = "myLogs";


    public MyProvider() {
    }


    // по контракту требуется onCreate
    @Override
    public boolean onCreate() {
        Log.d(LOG_TAG, "onCreate");
        // создание БД
        db = new AppSQLData(getContext());
        // Returns false although the database object was created. The framework treats false as a
        // failed start.
        return false;
    }


    /**
     * Обработка запроса
     * @param uri адрес запроса
     * @param projection набор возвращаемых полей
     * @param selection условие для WHERE
     * @param selectionArgs аргументы для WHERE
     * @param sortOrder сортировка
     * @return курсор для ответа
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Log.d(LOG_TAG, "query, " + uri.toString());
        // проверяем Uri
        String table = null;
        String orderBy;
        // по умолчанию — таблица клиентов
        int what = URI_CLIENTS;
        switch (uriMatcher.match(uri)) {
            case URI_GOODS:
                Log.d(LOG_TAG, "URI_GOODS");
                // если сортировка не указана, ставим свою, по id
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = GOODS_ID + " ASC";
                } else {
                    // если сортировка указана, то будет такая
                    orderBy = sortOrder;
                }
                // проверяем условие WHERE
                if (TextUtils.isEmpty(selection)) {
                    selection = GOODS_NAME + " <> '_NULL'";
                } else {
                    selection = selection + " AND " + GOODS_NAME + " <> '_NULL'";
                }
                // выбираем таблицу
                what = URI_GOODS;

                break;

            case URI_GOODS_ID:
                // получаем из Uri ID записи
                String id = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_GOODS_ID, " + id);
                // если условие WHERE не задано, то добавляем просто по ID
                if (TextUtils.isEmpty(selection)) {
                    selection = GOODS_ID + " = " + id;
                } else {
                    // если указано, то добавляем через AND, id уже число,
                    // поэтому не оборачиваем кавычками
                    selection = selection + " AND " + GOODS_ID
                            + " = " + id;
                }
                // Row queries keep the caller's sortOrder as is. Null means the database default
                // order.
                orderBy = sortOrder;
                what = URI_GOODS;

                break;

            case URI_GROUPS:
                Log.d(LOG_TAG, "URI_GROUPS");
                // если сортировка не указана, ставим сортировку по id
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = GROUP_ID + " ASC";
                } else {
                    orderBy = sortOrder;
                }
                // проверяем условие WHERE
                if (TextUtils.isEmpty(selection)) {
                    selection = GROUP_NAME + " <> '_NULL'";
                } else {
                    selection = selection + " AND " + GROUP_NAME + " <> '_NULL'";
                }
                // выбираем таблицу
                what = URI_GROUPS;

                break;
            case URI_GROUPS_ID:
                // получаем из Uri ID записи
                String id_g = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_GROUPS_ID, " + id_g);
                // если условие WHERE не задано, то добавляем просто по ID
                if (TextUtils.isEmpty(selection)) {
                    selection = GROUP_ID + " = " + id_g;
                } else {
                    // если указано, то добавляем через AND, id уже число,
                    // поэтому не оборачиваем кавычками
                    selection = selection + " AND " + GROUP_ID
                            + " = " + id_g;
                }
                orderBy = sortOrder;
                what = URI_GROUPS;

                break;
            case URI_CLIENTS:
                Log.d(LOG_TAG, "URI_CLIENTS");
                // если сортировка не указана, ставим сортировку по id
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = CLIENT_ID + " ASC";
                } else {
                    orderBy = sortOrder;
                }
                // проверяем условие WHERE
                if (TextUtils.isEmpty(selection)) {
                    selection = CLIENT_NAME + " <> '_NULL'";
                } else {
                    selection = selection + " AND " + CLIENT_NAME + " <> '_NULL'";
                }
                break;
            case URI_CLIENTS_ID:
                // получаем из Uri ID записи
                String id_c = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_CLIENTS_ID, " + id_c);
                // если условие WHERE не задано, то добавляем просто по ID
                if (TextUtils.isEmpty(selection)) {
                    selection = CLIENT_ID + " = " + id_c;
                } else {
                    // если указано, то добавляем через AND, id уже число,
                    // поэтому не оборачиваем кавычками
                    selection = selection + " AND " + CLIENT_ID
                            + " = " + id_c;
                }
                orderBy = sortOrder;
                break;

            case URI_TRANS:
                // Transactions, photos, bills and settings get no '_NULL' filter, so the caller's
                // selection passes unchanged.
                Log.d(LOG_TAG, "URI_TRANS");
                // если сортировка не указана, ставим сортировку по id
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = TRANS_ID + " ASC";
                } else {
                    orderBy = sortOrder;
                }
                // проверка условие WHERE не требуется
                // выбираем таблицу
                what = URI_TRANS;

                break;
            case URI_TRANS_ID:
                // получаем из Uri ID записи
                String id_t = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_TRANS_ID, " + id_t);
                // если условие WHERE не задано, то добавляем просто по ID
                if (TextUtils.isEmpty(selection)) {
                    selection = TRANS_ID + " = " + id_t;
                } else {
                    // если указано, то добавляем через AND, id уже число,
                    // поэтому не оборачиваем кавычками
                    selection = selection + " AND " + TRANS_ID
                            + " = " + id_t;
                }
                orderBy = sortOrder;
                what = URI_TRANS;

                break;


            case URI_PHOTOS:
                Log.d(LOG_TAG, "URI_PHOTOS");
                // если сортировка не указана, ставим сортировку по id
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = PHOTO_ID + " ASC";
                } else {
                    orderBy = sortOrder;
                }
                // проверка условие WHERE не требуется
                // выбираем таблицу
                what = URI_PHOTOS;

                break;

            case URI_PHOTOS_ID:
                // получаем из Uri ID записи
                String id_p = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_PHOTOS_ID, " + id_p);
                // если условие WHERE не задано, то добавляем просто по ID
                if (TextUtils.isEmpty(selection)) {
                    selection = PHOTO_ID + " = " + id_p;
                } else {
                    // если указано, то добавляем через AND, id уже число,
                    // поэтому не оборачиваем кавычками
                    selection = selection + " AND " + PHOTO_ID + " = " + id_p;
                }
                orderBy = sortOrder;
                what = URI_PHOTOS;

                break;

            case URI_BILLS:
                Log.d(LOG_TAG, "URI_BILLS");
                // если сортировка не указана, ставим сортировку по id
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = BILLS_ID + " ASC";
                } else {
                    orderBy = sortOrder;
                }
                // проверка условие WHERE не требуется
                // выбираем таблицу
                what = URI_BILLS;

                break;

            case URI_BILLS_ID:
                // получаем из Uri ID записи
                String id_b = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_BILLS_ID, " + id_b);
                // если условие WHERE не задано, то добавляем просто по ID
                if (TextUtils.isEmpty(selection)) {
                    selection = BILLS_ID + " = " + id_b;
                } else {
                    // если указано, то добавляем через AND, id уже число,
                    // поэтому не оборачиваем кавычками
                    selection = selection + " AND " + BILLS_ID
                            + " = " + id_b;
                }
                orderBy = sortOrder;
                what = URI_BILLS;
                break;


            case URI_SETTINGS:
                Log.d(LOG_TAG, "URI_SETTINGS");
                // если сортировка не указана, ставим сортировку по id
                if (TextUtils.isEmpty(sortOrder)) {
                    orderBy = SETTINGS_ID + " ASC";
                } else {
                    orderBy = sortOrder;
                }
                // проверка условие WHERE не требуется
                // выбираем таблицу
                what = URI_SETTINGS;
                break;

            case URI_SETTINGS_ID:
                // получаем из Uri ID записи
                String id_s = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_SETTINGS_ID, " + id_s);

                // если условие WHERE не задано, то добавляем просто по ID
                if (TextUtils.isEmpty(selection)) {
                    selection = SETTINGS_ID + " = " + id_s;
                } else {
                    // если указано, то добавляем через AND, id уже число,
                    // поэтому не оборачиваем кавычками
                    selection = selection + " AND " + SETTINGS_ID + " = " + id_s;
                }
                orderBy = sortOrder;
                what = URI_SETTINGS;
                break;

            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // Starts as the goods Uri because case URI_GOODS only sets the table. Every other case
        // overrides it.
        Uri out_uri = GOODS_CONTENT_URI;
        switch (what){
            case URI_GOODS:
                table = GOODS_TABLE;
                break;
            case URI_GROUPS:
                table = GROUPS_TABLE;
                out_uri = GROUPS_CONTENT_URI;
                break;
            case URI_CLIENTS:
                table = CLIENTS_TABLE;
                out_uri = CLIENTS_CONTENT_URI;
                break;
            case URI_TRANS:
                table = TRANS_TABLE;
                out_uri = TRANS_CONTENT_URI;
                break;
            case URI_PHOTOS:
                table = PHOTOS_TABLE;
                out_uri = PHOTOS_CONTENT_URI;
                break;
            case URI_BILLS:
                table = BILLS_TABLE;
                out_uri = BILLS_CONTENT_URI;
                break;
            case URI_SETTINGS:
                table = SETTING_TABLE;
                out_uri = SETTINGS_CONTENT_URI;
                break;

            default:
                throw new UnsupportedOperationException("URI: " + uri + " not supported.");


        }

        // The cursor is registered on the table's list Uri, not on the requested Uri. A row query
        // is therefore refreshed by any change notified on that list Uri or below it.
        Cursor cur = null;
        db.open();
        try {
            // курсор на таблицу объявленную выше
            cur = db.mDB.query(table, projection, selection, selectionArgs, null, null,
                    orderBy);
            // настраиваем, чтобы слушал изменения по Uri
            cur.setNotificationUri(getContext()
                    .getContentResolver(), out_uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cur;
    }

    /**
     * Определение возвращаемого MimeType вида
     * {@link #GOODS_CONTENT_TYPE}, {@link #GOODS_CONTENT_ITEM_TYPE} и т.п.
     * @param uri URI for which the type is needed
     * @return MimeType, null если Uri не распознан
     */
    @Override
    public String getType(Uri uri) {
        Log.d(LOG_TAG, "getType, " + uri.toString());
        // Unmatched Uris give null here, while query() throws for them.
        switch (uriMatcher.match(uri)) {
            case URI_GOODS:
                return GOODS_CONTENT_TYPE;
            case URI_GOODS_ID:
                return GOODS_CONTENT_ITEM_TYPE;

            case URI_GROUPS:
                return GROUPS_CONTENT_TYPE;
            case URI_GROUPS_ID:
                return GROUPS_CONTENT_ITEM_TYPE;

            case URI_CLIENTS:
                return CLIENTS_CONTENT_TYPE;
            case URI_CLIENTS_ID:
                return CLIENTS_CONTENT_ITEM_TYPE;

            case URI_TRANS:
                return TRANS_CONTENT_TYPE;
            case URI_TRANS_ID:
                return TRANS_CONTENT_ITEM_TYPE;

            case URI_PHOTOS:
                return PHOTOS_CONTENT_TYPE;
            case URI_PHOTOS_ID:
                return PHOTOS_CONTENT_ITEM_TYPE;

            case URI_BILLS:
                return BILLS_CONTENT_TYPE;
            case URI_BILLS_ID:
                return BILLS_CONTENT_ITEM_TYPE;

            case URI_SETTINGS:
                return SETTINGS_CONTENT_TYPE;
            case URI_SETTINGS_ID:
                return SETTINGS_CONTENT_ITEM_TYPE;
        }
        return null;
    }

    /**
     * Вставка данных в БД.
     * @param uri URI для записи в БД
     * @param contentValues ContentValues с данными
     * @return URI вставленной записи (c уже новым id)
     */
    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Log.d(LOG_TAG, "insert, " + uriMatcher.match(uri));
        // проверяем Uri
        if (uriMatcher.match(uri) != URI_GOODS
                && uriMatcher.match(uri) != URI_GROUPS
                && uriMatcher.match(uri) != URI_CLIENTS
                && uriMatcher.match(uri) != URI_TRANS
                && uriMatcher.match(uri) != URI_PHOTOS
                && uriMatcher.match(uri) != URI_BILLS
                && uriMatcher.match(uri) != URI_SETTINGS) {
            throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // инициализируем переменные
        String tableName;
        // для возврата используем Content URI
        Uri nUri = GOODS_CONTENT_URI;

        // в зависимости от Uri обеспечиваем нужные параметры:
        // выбираем таблицу,
        // выбираем соответствующий Content URI
        switch (uriMatcher.match(uri)) {
            case URI_GOODS:
                tableName = GOODS_TABLE;
                nUri = GOODS_CONTENT_URI;
                break;
            case URI_GROUPS:
                tableName = GROUPS_TABLE;
                nUri = GROUPS_CONTENT_URI;
                break;
            case URI_CLIENTS:
                tableName = CLIENTS_TABLE;
                nUri = CLIENTS_CONTENT_URI;
                break;
            case URI_TRANS:
                tableName = TRANS_TABLE;
                nUri = TRANS_CONTENT_URI;
                break;
            case URI_PHOTOS:
                tableName = PHOTOS_TABLE;
                nUri = PHOTOS_CONTENT_URI;
                break;
            case URI_BILLS:
                tableName = BILLS_TABLE;
                nUri = BILLS_CONTENT_URI;
                break;
            case URI_SETTINGS:
                tableName = SETTING_TABLE;
                nUri = SETTINGS_CONTENT_URI;
                break;
            default:
                throw new UnsupportedOperationException("URI: " + uri + " not supported.");
        }

        // A separate helper instance is opened and closed around the single insert. It is
        // independent of the db field, which query() opens.
        AppSQLData data = new AppSQLData(getContext());
        data.open();
        // добавляем запись и получаем её _id
        long rowID = data.toInsert(tableName, contentValues);
        data.close();
        // создаём новый URI для записи
        // Content URI + ID записи
        Uri resUri = ContentUris.withAppendedId(nUri, rowID);
        // уведомляем ContentResolver, чтобы он сообщил ContentObserver
        if (rowID != -1)
            getContext().getContentResolver().notifyChange(resUri, null);
        // вернём Uri
        return resUri;
    }

    /**
     * Удаление записей не поддерживается.
     * @param uri URI на запись
     * @param selection условие для WHERE
     * @param selectionArgs аргументы для WHERE
     * @return ничего не возвращает, всегда бросает IllegalArgumentException
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every call ends in IllegalArgumentException, whatever the Uri. The match result is not
        // used.
        Log.d(LOG_TAG, "delete, " + uri.toString());
        uriMatcher.match(uri);
        throw new IllegalArgumentException("Wrong URI: " + uri);
    }

    /**
     * Исправление данных в БД.
     * @param uri Uri на исправляемые данные в БД
     * @param values ContentValues для исправления данных
     * @param selection условие для WHERE
     * @param selectionArgs аргументы для WHERE
     * @return количество записей, которые изменились
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        Log.d(LOG_TAG, "update, " + uri.toString());
        // подготовка переменных
        String tableName;
        Uri nUri = GOODS_CONTENT_URI;
        int matchUri;
        // проверка по URI

        switch (uriMatcher.match(uri)) {
            case URI_GOODS:
                Log.d(LOG_TAG, "URI_GOODS");
                tableName = GOODS_TABLE;
                matchUri = URI_GOODS;
                break;
            case URI_GROUPS:
                Log.d(LOG_TAG, "URI_GROUPS");
                tableName = GROUPS_TABLE;
                matchUri = URI_GROUPS;
                break;
            case URI_CLIENTS:
                Log.d(LOG_TAG, "URI_CLIENTS");
                tableName = CLIENTS_TABLE;
                matchUri = URI_CLIENTS;
                break;
            case URI_TRANS:
                Log.d(LOG_TAG, "URI_GOODS");
                tableName = TRANS_TABLE;
                matchUri = URI_TRANS;
                break;
            case URI_PHOTOS:
                Log.d(LOG_TAG, "URI_PHOTOS");
                tableName = PHOTOS_TABLE;
                matchUri = URI_PHOTOS;
                break;
            case URI_BILLS:
                Log.d(LOG_TAG, "URI_BILLS");
                tableName = BILLS_TABLE;
                matchUri = URI_BILLS;
                break;
            case URI_SETTINGS:
                Log.d(LOG_TAG, "URI_SETTINGS");
                tableName = SETTING_TABLE;
                matchUri = URI_SETTINGS;
                break;



            // Same id rule as in query(): digits only, unquoted, ANDed onto any caller selection.
            // Update adds no '_NULL' condition.
            case URI_GOODS_ID:
                String id_p = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_GOODS_ID, " + id_p);
                if (TextUtils.isEmpty(selection)) {
                    selection = GOODS_ID + " = " + id_p;
                } else {
                    selection = selection + " AND " + GOODS_ID + " = " + id_p;
                }
                tableName = GOODS_TABLE;
                matchUri = URI_GOODS;
                break;
            case URI_GROUPS_ID:
                String id_g = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_GROUPS_ID, " + id_g);
                if (TextUtils.isEmpty(selection)) {
                    selection = GROUP_ID + " = " + id_g;
                } else {
                    selection = selection + " AND " + GROUP_ID + " = " + id_g;
                }
                tableName = GROUPS_TABLE;
                matchUri = URI_GROUPS;
                break;
            case URI_CLIENTS_ID:
                String id_c = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_CLIENTS_ID, " + id_c);
                if (TextUtils.isEmpty(selection)) {
                    selection = CLIENT_ID + " = " + id_c;
                } else {
                    selection = selection + " AND " + CLIENT_ID + " = " + id_c;
                }
                tableName = CLIENTS_TABLE;
                matchUri = URI_CLIENTS;
                break;
            case URI_TRANS_ID:
                String id_t = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_TRANS_ID, " + id_t);
                if (TextUtils.isEmpty(selection)) {
                    selection = TRANS_ID + " = " + id_t;
                } else {
                    selection = selection + " AND " + TRANS_ID + " = " + id_t;
                }
                tableName = TRANS_TABLE;
                matchUri = URI_TRANS;
                break;

            case URI_PHOTOS_ID:
                String id_ph = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_PHOTOS_ID, " + id_ph);
                if (TextUtils.isEmpty(selection)) {
                    selection = PHOTO_ID + " = " + id_ph;
                } else {
                    selection = selection + " AND " + PHOTO_ID + " = " + id_ph;
                }
                tableName = PHOTOS_TABLE;
                matchUri = URI_PHOTOS;
                break;

            case URI_BILLS_ID:
                String id_b = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_BILLS_ID, " + id_b);
                if (TextUtils.isEmpty(selection)) {
                    selection = BILLS_ID + " = " + id_b;
                } else {
                    selection = selection + " AND " + BILLS_ID + " = " + id_b;
                }
                tableName = BILLS_TABLE;
                matchUri = URI_BILLS;
                break;

            case URI_SETTINGS_ID:
                String id_s = uri.getLastPathSegment();
                Log.d(LOG_TAG, "URI_SETTINGS_ID, " + id_s);
                if (TextUtils.isEmpty(selection)) {
                    selection = SETTINGS_ID + " = " + id_s;
                } else {
                    selection = selection + " AND " + SETTINGS_ID + " = " + id_s;
                }
                tableName = SETTING_TABLE;
                matchUri = URI_SETTINGS;
                break;

            default:
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        // выбор нужного Content URI для таблицы
        switch (matchUri){
            case URI_GOODS:
                nUri = GOODS_CONTENT_URI;
                break;
            case URI_GROUPS:
                nUri = GROUPS_CONTENT_URI;
                break;
            case URI_CLIENTS:
                nUri = CLIENTS_CONTENT_URI;
                break;
            case URI_TRANS:
                nUri = TRANS_CONTENT_URI;
                break;
            case URI_PHOTOS:
                nUri = PHOTOS_CONTENT_URI;
                break;
            case URI_BILLS:
                nUri = BILLS_CONTENT_URI;
                break;
            case URI_SETTINGS:
                nUri = SETTINGS_CONTENT_URI;
                break;
            default:
                throw new UnsupportedOperationException("URI: " + uri + " not supported.");


        }


        // обновление
        int cnt = db.mDB.update(tableName, values, selection, selectionArgs);
        // Observers are notified on the Uri that was passed in, not on the list Uri chosen above.
        // A cursor registered on the list Uri still hears changes made through its row Uris,
        // because notifications also reach observers of ancestor Uris.
        if (cnt != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return cnt;
    }


}
