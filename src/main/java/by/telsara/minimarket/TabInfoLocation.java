/*
 * Shows and edits a vendor location's details: name, license number, issuer and date, working
 * hours, up to seven phone numbers, address, website, GPS coordinates, a UE value and a
 * certificate photo. Values are loaded from the "Info" SharedPreferences in onCreate through
 * initData, and saveData writes back only the fields that changed, stamping LAST_UPDATE. SaveInfo
 * then posts the stored values to the server with Ion and runs GetRemoteCertMD5, which uploads the
 * certificate image when the server's hash differs from the one stored locally. The certificate
 * comes from the camera or the gallery, is rewritten into a fixed file on external storage, hashed
 * and shown as a thumbnail. The cached strings (name, lic_num and the rest) mirror the last saved
 * preferences, so initData must run before any saveData call.
 */
package by.telsara.minimarket;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import by.telsara.minimarket.async.AsyncTaskManager;
import by.telsara.minimarket.async.OnTaskCompleteListener;
import by.telsara.minimarket.async.UploadUserInfoTask;
import by.telsara.minimarket.authentication.AuthenticatorActivity;
import by.telsara.minimarket.stuff.PhoneEditTextOnItemClickListener;
import by.telsara.minimarket.stuff.PhoneEditTextWatcher;
import by.telsara.minimarket.syncadapter.ParseComServer;

import com.google.gson.reflect.TypeToken;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The activity acts as its own listener: it handles clicks on ibMakePhoto, focus changes on the
 * seven phone fields, and results of UploadUserInfoTask that AsyncTaskManager delivers through
 * onTaskComplete.
 */
public class TabInfoLocation extends Activity implements View.OnClickListener, OnTaskCompleteListener, View.OnFocusChangeListener {

    private Button btnInfoSave;

    /**
     * name through ue hold the values last read from or written to preferences. saveData compares
     * each EditText against them to decide what to write. They stay null until initData runs.
     */
    String name;
    String lic_num;
    String lic_who;
    String lic_when;
    String hours;
    String address;
    /**
     * Rebuilt in saveData as the non-empty phone fields joined with ':', for example "A:B".
     */
    String phonelist;
    /**
     * The PHONES string as last stored. saveData compares the rebuilt phonelist against it, and it
     * is reread after each commit.
     */
    String phonelist_from_spref;
    String www;
    String gps;
    String ue;


    private ImageButton ibGetGPS;
    private ImageButton ibGetDate;
    private ImageButton ibAddPhoneLine;

    private ImageButton ibCellLogo;
    private ImageButton ibCellLogo2;
    private ImageButton ibCellLogo3;
    private ImageButton ibCellLogo4;
    private ImageButton ibCellLogo5;
    private ImageButton ibCellLogo6;
    private ImageButton ibCellLogo7;

    private ImageButton ibDelPhoneLine2;
    private ImageButton ibDelPhoneLine3;
    private ImageButton ibDelPhoneLine4;
    private ImageButton ibDelPhoneLine5;
    private ImageButton ibDelPhoneLine6;
    private ImageButton ibDelPhoneLine7;

    private LinearLayout llHor1;
    private LinearLayout llHor2;
    private LinearLayout llHor3;
    private LinearLayout llHor4;
    private LinearLayout llHor5;
    private LinearLayout llHor6;
    private LinearLayout llHor7;

    LinearLayout llPhones;

    private EditText etName;
    private EditText etLicNum;
    private EditText etLicWho;
    private EditText etWorking;
    private AutoCompleteTextView etPhones1;
    private AutoCompleteTextView etPhones2;
    private AutoCompleteTextView etPhones3;
    private AutoCompleteTextView etPhones4;
    private AutoCompleteTextView etPhones5;
    private AutoCompleteTextView etPhones6;
    private AutoCompleteTextView etPhones7;

    /**
     * There is one watcher per phone field, each bound to that field's logo button. onFocusChange
     * attaches a watcher only while its field has focus, so setText calls made in code do not
     * trigger it.
     */
    PhoneEditTextWatcher pTextWatcher1;
    PhoneEditTextWatcher pTextWatcher2;
    PhoneEditTextWatcher pTextWatcher3;
    PhoneEditTextWatcher pTextWatcher4;
    PhoneEditTextWatcher pTextWatcher5;
    PhoneEditTextWatcher pTextWatcher6;
    PhoneEditTextWatcher pTextWatcher7;

    private EditText etAddress;
    private EditText etWebSite;
    private EditText etGPS;
    private EditText etUE;
    private TextView tvDate;

    //массив содержит используемые LinearLayout'ы
    private List<LinearLayout> llArrayUsed = new ArrayList<LinearLayout>();
    //массив содержит свободные LinearLayout'ы
    private List<LinearLayout> llArrayAvailable = new ArrayList<LinearLayout>();

    //магазин для сертификата (файл)
    File photo;
    //магазин для thumbnail-а сертификата (файл)
    File photo_for_thumb;

    /**
     * Keys inside the "Info" preferences file. saveData writes them, and SaveInfo and the
     * certificate-hash handlers read them back.
     */
    public static String NAME = "NAME";
    public static String LICENSE_NUM = "LICENSE_NUM";
    public static String LICENSE_WHO = "LICENSE_WHO";
    public static String LICENSE_WHEN = "LICENSE_WHEN";
    public static String HOURS = "HOURS";
    public static String PHONES = "PHONES";
    public static String ADDRESS = "ADDRESS";
    public static String WWW = "WWW";
    public static String GPS = "GPS";
    public static String UE = "UE";
    public static String CERT_PATH = "CERT_PATH";
    public static String CERT_MD5 = "CERT_MD5";

    // тэг времени последнего обновления данных информации локации
    public static final String LAST_UPDATE = "LAST_UPDATE";

    /**
     * Reassigned in several methods, but it always points to the same private "Info" preferences
     * file.
     */
    SharedPreferences sPref;

    /**
     * Holds no data when the activity starts.
     */
    StringBuilder sbGPS = new StringBuilder();

    /**
     * Compared with getStorageFreeSpace, which is rounded to two decimals. Free space therefore
     * has to round to at least 0.02 GB, roughly 0.015 GB before rounding, for a photo to be taken
     * or picked.
     */
    final double FREE_SPACE_LIMIT = 0.01; //минимум свободного места (ГБ) для фото

    /**
     * Built with this activity as both the context and the completion listener.
     * onRetainNonConfigurationInstance hands its task over to the next instance.
     */
    private AsyncTaskManager mAsyncTaskManager;

    private LocationManager locationManager;

    Installation devID = new Installation();
    String deviceID = null;
    ImageButton ibMakePhoto;

    int wrapContent = LinearLayout.LayoutParams.WRAP_CONTENT;
    int item = 0;

    int ib_item = 0;

    //общее кол-во используемых EditText номеров телефонов
    int amount_tel_edittext = 7;

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    int DIALOG_DATE = 1;
    /**
     * These are the picker's starting values. myMonth is zero-based, as DatePickerDialog expects.
     * initData overwrites all three from the saved date.
     */
    int myYear = 2015;
    int myMonth = 0;
    int myDay = 01;

    //дата в формате Year-MonthOfYear-DayOfMonth
    String str_date = "";

    private AccountManager mAccountManager;
    /**
     * Set asynchronously by the callback in getTokenForAccountCreateIfNeeded. It stays null until
     * that callback succeeds, which is why SaveInfo checks it.
     */
    private String authToken = null;
    private Account mConnectedAccount = null;
    /**
     * Base URL that the upload and certificate-upload endpoints are appended to.
     */
    public String server_url = new by.telsara.minimarket.Servers().getNativeServer();

    /**
     * Request code for the gallery pick. The camera capture uses request code 1, and
     * onActivityResult accepts both.
     */
    private final int SELECT_PICTURE = 123;

    /**
     * Binds all views first, then sets up listeners. initData runs last because it writes into the
     * bound fields and moves phone rows between the used and available lists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_info_location);
        // Sent as the "Did" header on every server request.
        deviceID = Installation.id(this);

        //менеджер асинхронных задач
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Passes the object the previous instance returned from onRetainNonConfigurationInstance
        // to the manager. On a fresh start that object is null.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());

        mAccountManager = AccountManager.get(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        llPhones = (LinearLayout)findViewById(R.id.llAddPhones);

        //определение файлов-магазинов для сертификата и его thumbnail-а
        photo = getTempFile(this);
        photo_for_thumb = getTempThumbFile(this);

        //поле даты лицензии
        tvDate = (TextView) findViewById(R.id.tvLicWhen);

        //btnInfoSave
        btnInfoSave = (Button) findViewById(R.id.btnInfoSave);

        //кнопки для доп функционала
        ibGetGPS = (ImageButton)findViewById(R.id.ibGetGPS);
        ibGetDate = (ImageButton)findViewById(R.id.ibGetDate);
        ibAddPhoneLine = (ImageButton)findViewById(R.id.ibAddPhoneLIne);

        ibDelPhoneLine2 = (ImageButton)findViewById(R.id.ibDelPhoneLine2);
        ibDelPhoneLine3 = (ImageButton)findViewById(R.id.ibDelPhoneLine3);
        ibDelPhoneLine4 = (ImageButton)findViewById(R.id.ibDelPhoneLine4);
        ibDelPhoneLine5 = (ImageButton)findViewById(R.id.ibDelPhoneLine5);
        ibDelPhoneLine6 = (ImageButton)findViewById(R.id.ibDelPhoneLine6);
        ibDelPhoneLine7 = (ImageButton)findViewById(R.id.ibDelPhoneLine7);

        ibCellLogo = (ImageButton)findViewById(R.id.ibCellLogo);
        ibCellLogo2 = (ImageButton)findViewById(R.id.ibCellLogo2);
        ibCellLogo3 = (ImageButton)findViewById(R.id.ibCellLogo3);
        ibCellLogo4 = (ImageButton)findViewById(R.id.ibCellLogo4);
        ibCellLogo5 = (ImageButton)findViewById(R.id.ibCellLogo5);
        ibCellLogo6 = (ImageButton)findViewById(R.id.ibCellLogo6);
        ibCellLogo7 = (ImageButton)findViewById(R.id.ibCellLogo7);

        //поля для телефонных номеров
        etPhones1 = (AutoCompleteTextView)findViewById(R.id.etPhones1);
        etPhones2 = (AutoCompleteTextView)findViewById(R.id.etPhones2);
        etPhones3 = (AutoCompleteTextView)findViewById(R.id.etPhones3);
        etPhones4 = (AutoCompleteTextView)findViewById(R.id.etPhones4);
        etPhones5 = (AutoCompleteTextView)findViewById(R.id.etPhones5);
        etPhones6 = (AutoCompleteTextView)findViewById(R.id.etPhones6);
        etPhones7 = (AutoCompleteTextView)findViewById(R.id.etPhones7);

        llHor1 = (LinearLayout)findViewById(R.id.llHor1);
        llHor2 = (LinearLayout)findViewById(R.id.llHor2);
        llHor3 = (LinearLayout)findViewById(R.id.llHor3);
        llHor4 = (LinearLayout)findViewById(R.id.llHor4);
        llHor5 = (LinearLayout)findViewById(R.id.llHor5);
        llHor6 = (LinearLayout)findViewById(R.id.llHor6);
        llHor7 = (LinearLayout)findViewById(R.id.llHor7);

        //в массив используемых добавляется ТОЛЬКО первые
        llArrayUsed.add(llHor1);

        //в массив неиспользуемых добавляются все остальные кроме первых
        llArrayAvailable.add(llHor2);
        llArrayAvailable.add(llHor3);
        llArrayAvailable.add(llHor4);
        llArrayAvailable.add(llHor5);
        llArrayAvailable.add(llHor6);
        llArrayAvailable.add(llHor7);

        etName = (EditText)findViewById(R.id.etVendorName);
        etLicNum = (EditText)findViewById(R.id.etLicNum);
        etLicWho = (EditText)findViewById(R.id.etLicWho);
        etWorking = (EditText)findViewById(R.id.etWorkingTime);
        etAddress = (EditText)findViewById(R.id.etAddress);
        etWebSite = (EditText)findViewById(R.id.etWebSite);
        etGPS = (EditText)findViewById(R.id.etGPS);
        etUE = (EditText)findViewById(R.id.etUE);

        //создание text watchers
        pTextWatcher1 = new PhoneEditTextWatcher(this,etPhones1, ibCellLogo);
        pTextWatcher2 = new PhoneEditTextWatcher(this,etPhones2, ibCellLogo2);
        pTextWatcher3 = new PhoneEditTextWatcher(this,etPhones3, ibCellLogo3);
        pTextWatcher4 = new PhoneEditTextWatcher(this,etPhones4, ibCellLogo4);
        pTextWatcher5 = new PhoneEditTextWatcher(this,etPhones5, ibCellLogo5);
        pTextWatcher6 = new PhoneEditTextWatcher(this,etPhones6, ibCellLogo6);
        pTextWatcher7 = new PhoneEditTextWatcher(this,etPhones7, ibCellLogo7);

        //настройка списков с автокомплитом для телефонных номеров
        etPhones1.setOnItemClickListener(new PhoneEditTextOnItemClickListener(etPhones1, ibCellLogo));
        etPhones2.setOnItemClickListener(new PhoneEditTextOnItemClickListener(etPhones2, ibCellLogo2));
        etPhones3.setOnItemClickListener(new PhoneEditTextOnItemClickListener(etPhones3, ibCellLogo3));
        etPhones4.setOnItemClickListener(new PhoneEditTextOnItemClickListener(etPhones4, ibCellLogo4));
        etPhones5.setOnItemClickListener(new PhoneEditTextOnItemClickListener(etPhones5, ibCellLogo5));
        etPhones6.setOnItemClickListener(new PhoneEditTextOnItemClickListener(etPhones6, ibCellLogo6));
        etPhones7.setOnItemClickListener(new PhoneEditTextOnItemClickListener(etPhones7, ibCellLogo7));

        //подключение слушателя фокуса для всех autoCompleteTextView
        etPhones1.setOnFocusChangeListener(this);
        etPhones2.setOnFocusChangeListener(this);
        etPhones3.setOnFocusChangeListener(this);
        etPhones4.setOnFocusChangeListener(this);
        etPhones5.setOnFocusChangeListener(this);
        etPhones6.setOnFocusChangeListener(this);
        etPhones7.setOnFocusChangeListener(this);

        ibMakePhoto = (ImageButton) findViewById(R.id.ibMakePhoto);
        ibMakePhoto.setOnClickListener(this);
        // A long press opens the gallery and delete menu built in onCreateContextMenu. A short
        // press goes to onClick.
        registerForContextMenu(ibMakePhoto);

        //теперь проверка и загрузка фотографии, если она есть в папке с файлами приложения
        if(photo_for_thumb.exists() && photo_for_thumb.length() > 0) {
            ibMakePhoto.setImageURI(Uri.fromFile(photo_for_thumb));
        }


        //получение токена и создание аккаунта при необходимости
        getTokenForAccountCreateIfNeeded("by.telsara.minimarket.auth", "Full access");

        //загрузка данных из sharedpreferences
        initData();

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {

                    }
                }, 500);
            }
        });
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The manager's retained task becomes the value that getLastNonConfigurationInstance
        // returns in the recreated activity.
        return mAsyncTaskManager.retainTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //контекстное меню
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The item id is the view's id so onContextItemSelected can filter by R.id.ibMakePhoto.
        // The group id selects the action: 1 picks from the gallery, 2 deletes.
        menu.add(1, v.getId(), 0, R.string.image_from_gallery);//Добавить фото из галереи
        menu.add(2, v.getId(), 0, R.string.photo_delete);//Удалить фото
    }



    //обработчик контекстного меню
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from any other view's menu go to the default handling.
        if (item.getItemId() != R.id.ibMakePhoto) {
            return super.onContextItemSelected(item);
        }

        if(item.getGroupId() == 0) {
            ibMakePhoto.performClick();//Сделать фото
        }else

        if(item.getGroupId() == 1) {
            // onActivityResult writes the picked image into cert.jpg on external storage, so
            // storage must be mounted and have room before the picker opens.
            if (isSDCardMounted()) {
                if(getStorageFreeSpace() > FREE_SPACE_LIMIT) {
                    Intent photoPickerIntent = new Intent();
                    photoPickerIntent.setType("image/*");
                    photoPickerIntent.setAction(Intent.ACTION_PICK);
                    startActivityForResult(photoPickerIntent, SELECT_PICTURE); //Добавить фото из галереи
                } else {//проверка свободного места на SDcard
                    Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
                }
            } else {//проверка на доступность SDcard
                Toast.makeText(this, R.string.valid_extstorage, Toast.LENGTH_SHORT).show();
            }
        }else

        if(item.getGroupId() == 2) {
            // The image resets only when deletePhotoFile reports true, which reflects the last
            // delete it attempted.
            if (deletePhotoFile(this)) { //Удалить фото
                ibMakePhoto.setImageResource(R.drawable.empty_photo);
            }
        }

        return true;
    }

    /*
    Читает данные информации местоположения продавца из sharedpreferences
     */
    private void initData(){
        // Any key that is missing reads as "", so on first launch every cache holds "" and every
        // field is empty.
        sPref = getSharedPreferences("Info",Context.MODE_PRIVATE);
        etName.setText(sPref.getString(NAME, ""));
        // Each cache is read back from the view after setText, so it matches exactly what saveData
        // will later compare.
        name = etName.getText().toString();

        etLicNum.setText(sPref.getString(LICENSE_NUM, ""));
        lic_num = etLicNum.getText().toString();

        etLicWho.setText(sPref.getString(LICENSE_WHO, ""));
        lic_who = etLicWho.getText().toString();

        etWorking.setText(sPref.getString(HOURS, ""));
        hours = etWorking.getText().toString();

        etAddress.setText(sPref.getString(ADDRESS, ""));
        address = etAddress.getText().toString();

        etWebSite.setText(sPref.getString(WWW, ""));
        www = etWebSite.getText().toString();

        etGPS.setText(sPref.getString(GPS, ""));
        gps = etGPS.getText().toString();

        etUE.setText(sPref.getString(UE, ""));
        ue = etUE.getText().toString();

        phonelist_from_spref = sPref.getString(PHONES, "");
        // Expects rows 2 to 7 to still be in the available list, as onCreate leaves them. Each
        // stored number moves its row into the used list.
        LoadPhoneLinesWithData(phonelist_from_spref);

        lic_when = sPref.getString(LICENSE_WHEN, "");
        try {
            // Parses the stored "year-month-day" string. For example, "2015-2-5" gives year 2015,
            // month 2 and day 5. Parts that are missing keep their defaults: month 1 and day 0.
            if (lic_when.length() > 0) {
                String[] split = lic_when.split("-");
                int lic_year = 0;
                int lic_month = 1;
                int lic_day = 0;

                for (int i = 0; i < split.length; i++) {
                    if (i == 0) {
                        lic_year = Integer.valueOf(split[i]);
                    }
                    if (i == 1) {
                        lic_month = Integer.valueOf(split[i]);
                    }
                    if (i == 2) {
                        lic_day = Integer.valueOf(split[i]);
                    }
                }
                //переменная str_date обязательно должна содержать дату
                //в формате Year-MonthOfYear-DayOfMonth
                str_date = lic_year + "-" + lic_month + "-" + lic_day;
                myDay = lic_day;
                myMonth = lic_month;
                myYear = lic_year;
                String[] arrayOfMonths = getResources().getStringArray(R.array.monthes_to_date);
                // The month array is indexed with the zero-based month: 2 picks the third entry.
                // An index outside the array throws, and the catch below swallows it.
                tvDate.setText(myDay + " " + arrayOfMonths[myMonth] + " " + myYear);
            }
        } catch (Exception e) {
            // A non-numeric part throws NumberFormatException before str_date and the picker
            // fields are set, so they keep their earlier values.
            e.printStackTrace();
        }
    }

    /*
    Управляет записью/перезаписью данных информации местоположения в sharedpreferences
     */
    private void saveData(Boolean make_cert) {
        //сколько записей обновлено
        int count_updated = 0;
        //sharedpreferences read
        sPref = getSharedPreferences("Info",Context.MODE_PRIVATE);

        // Every change goes into one editor and is committed once.
        SharedPreferences.Editor ed = sPref.edit();

        // Each field is compared with the last saved value: read in initData, and read again
        // after each commit below.
        if (!name.equals(etName.getText().toString())) {
            ed.putString(NAME, etName.getText().toString());
            count_updated++;
        }
        if (!lic_num.equals(etLicNum.getText().toString())) {
            ed.putString(LICENSE_NUM, etLicNum.getText().toString());
            count_updated++;
        }
        // str_date holds the picker's choice, or the normalised date from initData.
        if (!lic_when.equals(str_date)) {
            ed.putString(LICENSE_WHEN, str_date);
            count_updated++;
        }
        if (!lic_who.equals(etLicWho.getText().toString())) {
            ed.putString(LICENSE_WHO, etLicWho.getText().toString());
            count_updated++;
        }
        if (!hours.equals(etWorking.getText().toString())) {
            ed.putString(HOURS, etWorking.getText().toString());
            count_updated++;
        }
        if (!address.equals(etAddress.getText().toString())) {
            ed.putString(ADDRESS, etAddress.getText().toString());
            count_updated++;
        }
        if (!www.equals(etWebSite.getText().toString())) {
            ed.putString(WWW, etWebSite.getText().toString());
            count_updated++;
        }
        if (!gps.equals(etGPS.getText().toString())) {
            ed.putString(GPS, etGPS.getText().toString());
            count_updated++;
        }
        if (!ue.equals(etUE.getText().toString())) {
            ed.putString(UE, etUE.getText().toString());
            count_updated++;
        }


        /*
    Проверяет телефонные номера на наличие данных во вьюхах и отправке в строковую переменную phonelist
     */
        phonelist = "";
        // Field 1 is included whenever it has text. Fields 2 to 7 count only when visible and
        // non-empty. For example, fields holding "A", "" and "B" give "A:B", so on the next load B
        // moves up into row 2. An empty field 1 with "B" in field 2 gives ":B".
        if(etPhones1.getText().toString().length() > 0) {
            phonelist = etPhones1.getText().toString();
        }
        if((etPhones2.getText().toString().length() > 0) && (etPhones2.getVisibility()) == View.VISIBLE) {
            phonelist += ":" + etPhones2.getText().toString();
        }
        if((etPhones3.getText().toString().length() > 0) && (etPhones3.getVisibility()) == View.VISIBLE) {
            phonelist += ":" + etPhones3.getText().toString();
        }
        if((etPhones4.getText().toString().length() > 0) && (etPhones4.getVisibility()) == View.VISIBLE) {
            phonelist += ":" + etPhones4.getText().toString();
        }
        if((etPhones5.getText().toString().length() > 0) && (etPhones5.getVisibility()) == View.VISIBLE) {
            phonelist += ":" + etPhones5.getText().toString();
        }
        if((etPhones6.getText().toString().length() > 0) && (etPhones6.getVisibility()) == View.VISIBLE) {
            phonelist += ":" + etPhones6.getText().toString();
        }
        if((etPhones7.getText().toString().length() > 0) && (etPhones7.getVisibility()) == View.VISIBLE) {
            phonelist += ":" + etPhones7.getText().toString();
        }

        // The comparison is with the string last saved, so any reordering caused by the
        // compaction above also counts as a change.
        if (!phonelist_from_spref.equals(phonelist)) {
            ed.putString(PHONES, phonelist);
            count_updated++;
        }

        // Timestamp and commit happen only when at least one field changed or a certificate change
        // is being recorded.
        if((count_updated > 0) || make_cert) {
            if (make_cert) {
                // Both statics are set just before saveData(true): by onActivityResult after a new
                // image, and by deletePhotoFile, which resets only the hash.
                ed.putString(CERT_MD5, cert_md5);
                ed.putString(CERT_PATH, cert_path);
            }

            //устанавливаем обновленную дату последнего обновления данных
            String str_last_update = "";
            // Local time, for example "2015-03-05 14:07:09".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            str_last_update = sdf.format(date);
            ed.putString(LAST_UPDATE, str_last_update);

            try {
                // commit is synchronous, so the reads just below already see the new values.
                ed.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Refreshing the caches makes the next saveData compare against what is now stored
            // rather than against the values from initData.
            name = sPref.getString(NAME, "");
            lic_num = sPref.getString(LICENSE_NUM, "");
            lic_when = sPref.getString(LICENSE_WHEN, "");
            lic_who = sPref.getString(LICENSE_WHO, "");
            hours = sPref.getString(HOURS, "");
            address = sPref.getString(ADDRESS, "");
            www = sPref.getString(WWW, "");
            gps = sPref.getString(GPS, "");
            ue = sPref.getString(UE, "");
            phonelist_from_spref = sPref.getString(PHONES, "");
        }
    }

    /**
     * showDialog builds the dialog once through onCreateDialog and reuses it afterwards. Its
     * starting date is whatever myYear, myMonth and myDay held on the first call.
     */
    public void getDateBtn(View view) {
        showDialog(DIALOG_DATE);
    }

    /**
     * monthOfYear is zero-based. Only the label and str_date change here. The reused dialog keeps
     * its own selected date.
     */
    DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String[] arrayOfMonths = getResources().getStringArray(R.array.monthes_to_date);
            tvDate.setText(dayOfMonth + " " + arrayOfMonths[monthOfYear] + " " + year);
            str_date = year+"-"+monthOfYear+"-"+dayOfMonth;
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_DATE) {
            // Opens on the zero-based myMonth, matching how str_date stores months.
            DatePickerDialog tpd = new DatePickerDialog(this, myCallBack, myYear, myMonth, myDay);
            return tpd;
        }
        return super.onCreateDialog(id);
    }

    public void SetDefaultWorkingHours(View v) {
        // Uses the text of the hint_info_working_hours string resource as the default hours.
        etWorking.setText(getString(R.string.hint_info_working_hours));
    }

    /*
    Функция предоставляет вью LinearLayout из массива неиспользуемых вьюх LinearLayout
     */
    public LinearLayout getAvailablePhoneLine() {
        LinearLayout llTmp;

        if (llArrayAvailable.size() > 0) {
            llTmp = llArrayAvailable.get(0);
            llArrayAvailable.remove(0);
            llArrayUsed.add(llTmp);
        } else {
            llTmp = null;
        }

        return llTmp;
    }

    /*
    Функция разрешает использование дополнительного телефонного номера
    путем отображения вьюхи из массива неиспользуемых вьюх LineraLayout (функция выше)
     */
    public void AddPhoneLine(View v) {
        LinearLayout ll_temp;

        // Once seven rows are in use, a press does nothing.
        if(llArrayUsed.size() < amount_tel_edittext) {
            ll_temp = getAvailablePhoneLine();
            if(ll_temp != null) {
                ll_temp.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Splits the stored string on ':' and places entry i into phone field i + 1. It sets that
     * field's logo and shows and marks used rows 2 to 7. Entries past the seventh are ignored.
     * Java's split drops trailing empty entries, so "A::" fills only field 1.
     */
    public void LoadPhoneLinesWithData(String phonelines) {
        if(phonelines.length() > 0) {
            String[] phonelines_split = phonelines.split(":");

            for (int i = 0; i < phonelines_split.length; i++) {
                switch (i) {
                    case 0:
                        etPhones1.setText(phonelines_split[i]);
                        put_cell_company_logos(phonelines_split[i], ibCellLogo);
                        break;
                    case 1:
                        etPhones2.setText(phonelines_split[i]);
                        put_cell_company_logos(phonelines_split[i], ibCellLogo2);

                        llArrayUsed.add(llHor2);
                        llArrayAvailable.remove(llHor2);

                        llHor2.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        etPhones3.setText(phonelines_split[i]);
                        put_cell_company_logos(phonelines_split[i], ibCellLogo3);

                        llArrayUsed.add(llHor3);
                        llArrayAvailable.remove(llHor3);

                        llHor3.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        etPhones4.setText(phonelines_split[i]);
                        put_cell_company_logos(phonelines_split[i], ibCellLogo4);

                        llArrayUsed.add(llHor4);
                        llArrayAvailable.remove(llHor4);

                        llHor4.setVisibility(View.VISIBLE);
                        break;
                    case 4:
                        etPhones5.setText(phonelines_split[i]);
                        put_cell_company_logos(phonelines_split[i], ibCellLogo5);

                        llArrayUsed.add(llHor5);
                        llArrayAvailable.remove(llHor5);

                        llHor5.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        etPhones6.setText(phonelines_split[i]);
                        put_cell_company_logos(phonelines_split[i], ibCellLogo6);

                        llArrayUsed.add(llHor6);
                        llArrayAvailable.remove(llHor6);

                        llHor6.setVisibility(View.VISIBLE);
                        break;
                    case 6:
                        etPhones7.setText(phonelines_split[i]);
                        put_cell_company_logos(phonelines_split[i], ibCellLogo7);

                        llArrayUsed.add(llHor7);
                        llArrayAvailable.remove(llHor7);

                        llHor7.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }
    }

    /*
    Функция удаляет тел номер из вертикального списка с телефонами
     */
    public void DelPhoneLine(View v) {
        // Clears and hides the row, then returns it to the end of the available list. Clearing the
        // text also keeps saveData from collecting the number.
        switch (v.getId()) {
            case R.id.ibDelPhoneLine2:
                etPhones2.setText("");
                llHor2.setVisibility(View.GONE);
                llArrayAvailable.add(llHor2);
                llArrayUsed.remove(llHor2);
                break;
            case R.id.ibDelPhoneLine3:
                etPhones3.setText("");
                llHor3.setVisibility(View.GONE);
                llArrayAvailable.add(llHor3);
                llArrayUsed.remove(llHor3);
                break;
            case R.id.ibDelPhoneLine4:
                etPhones4.setText("");
                llHor4.setVisibility(View.GONE);
                llArrayAvailable.add(llHor4);
                llArrayUsed.remove(llHor4);
                break;
            case R.id.ibDelPhoneLine5:
                etPhones5.setText("");
                llHor5.setVisibility(View.GONE);
                llArrayAvailable.add(llHor5);
                llArrayUsed.remove(llHor5);
                break;
            case R.id.ibDelPhoneLine6:
                etPhones6.setText("");
                llHor6.setVisibility(View.GONE);
                llArrayAvailable.add(llHor6);
                llArrayUsed.remove(llHor6);
                break;
            case R.id.ibDelPhoneLine7:
                etPhones7.setText("");
                llHor7.setVisibility(View.GONE);
                llArrayAvailable.add(llHor7);
                llArrayUsed.remove(llHor7);
                break;
        }
    }

    /*
    Функция проверяет на валидность номер телефона
    При валидном номере показывает его вариант в международном формате
     */
    public boolean validate(String cellNo, AutoCompleteTextView etViewPhoneNum)
    {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        boolean checkNumber = false;

        try {
            Phonenumber.PhoneNumber phone = phoneUtil.parse(cellNo,null);

            checkNumber = phoneUtil.isValidNumber(phone);
            if(checkNumber == true) {
                //вариант номера в международном формате
                final String[]variante = {phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)};

                final ArrayAdapter<String>adapterPhoneMob =new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, variante);

                etViewPhoneNum.setAdapter(adapterPhoneMob);
                etViewPhoneNum.showDropDown();
            }
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return checkNumber;
    }

    /*
    Получает валидный номер телефона в международном формате
     */
    public String get_valid_phone_number(String cellNo)
    {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        String return_result = null;

        try {
            Phonenumber.PhoneNumber phone = phoneUtil.parse(cellNo,null);

            return_result = phoneUtil.format(phone, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            e.printStackTrace();
        }

        return return_result;
    }


    /*
    Сохраняет данные локации и отправляет их на сервер
     */
    public void SaveInfo(View v) {
        saveData(false);

        sPref.getString(CERT_MD5, "");

        // Offline, nothing is sent and a centred toast is shown. The local save above has still
        // happened.
        if(AuthenticatorActivity.isOnline(this)) {
            if (authToken == null) {
                Toast.makeText(this,"Please connect first 12", Toast.LENGTH_SHORT).show();
            } else {
                String myVendorLogin  = getLogin();
                String vendor_star_url = server_url + "/v1/vendors/" + myVendorLogin + "/user_info_upload/";

                sPref = getSharedPreferences("Info", Context.MODE_PRIVATE);

                // Sends both headers and the stored fields as form body parameters, and parses the
                // JSON reply into Status through the Gson TypeToken.
                Ion.with(this)
                        .load(vendor_star_url)
                        .setHeader("Token", authToken)
                        .setHeader("Did", deviceID)
                        .setBodyParameter("name", sPref.getString(NAME, ""))
                        .setBodyParameter("license_num", sPref.getString(LICENSE_NUM, ""))
                        .setBodyParameter("license_when", sPref.getString(LICENSE_WHEN, ""))
                        .setBodyParameter("license_who", sPref.getString(LICENSE_WHO, ""))
                        .setBodyParameter("hours", sPref.getString(HOURS, ""))
                        .setBodyParameter("phones", sPref.getString(PHONES, ""))
                        .setBodyParameter("address", sPref.getString(ADDRESS, ""))
                        .setBodyParameter("www", sPref.getString(WWW, ""))
                        .setBodyParameter("gps", sPref.getString(GPS, ""))
                        .setBodyParameter("ue", sPref.getString(UE, ""))
                        .as(new TypeToken<by.telsara.minimarket.network.Status>() {
                        })
                        .setCallback(new FutureCallback<by.telsara.minimarket.network.Status>() {
                            @Override
                            public void onCompleted(Exception e, by.telsara.minimarket.network.Status result) {
                                // When Ion reports a failure, result is null, so getStatus throws
                                // here and the catch shows the server-down message. Status codes
                                // not listed produce no message.
                                try {
                                    switch (result.getStatus()) {
                                        //Информация успешно сохранена
                                        case 201:
                                            Toast.makeText(TabInfoLocation.this, getResources().getString(R.string.info_loc_data_updated), Toast.LENGTH_SHORT).show();
                                            break;
                                        case 202:
                                            Toast.makeText(TabInfoLocation.this, getResources().getString(R.string.info_loc_data_updated), Toast.LENGTH_SHORT).show();
                                            break;
                                        case 203:
                                            Toast.makeText(TabInfoLocation.this,getResources().getString(R.string.info_loc_data_updated), Toast.LENGTH_SHORT).show();
                                            break;
                                        case 303:
                                            Toast.makeText(TabInfoLocation.this, getResources().getString(R.string.info_loc_data_not_modified), Toast.LENGTH_SHORT).show();
                                            break;
                                    }
                                } catch (Exception ec) {
                                    ec.printStackTrace();
                                    Toast.makeText(TabInfoLocation.this, getResources().getString(R.string.info_loc_server_down), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                // The answer is handled in onPostExecute once the task is done, so the UI thread
                // does not wait on the network.
                GetRemoteCertMD5 new_get_cert_md5 = new GetRemoteCertMD5(myVendorLogin, authToken, deviceID) {
                    @Override
                    protected void onPostExecute(by.telsara.minimarket.network.Status result) {
                        super.onPostExecute(result);
                        try {
                            switch (result.getStatus()) {
                                //получен md5 сертификата с сервера, при отличии от локального сертификат отправляется
                                case 200:
                                    // For status 200 the message carries the server's certificate
                                    // hash.
                                    String cert_md5_from_server = result.getMessage();

                                    sPref = getSharedPreferences("Info", Context.MODE_PRIVATE);
                                    String cert_md5_sh = sPref.getString(CERT_MD5, "");
                                    String cert_path_sh = sPref.getString(CERT_PATH, "");

                                    File file_cert = new File(cert_path_sh);
                                    // Uploads only when the file at CERT_PATH exists and its
                                    // stored hash differs from the server's. After the photo is
                                    // deleted, cert.jpg is gone, so nothing is sent.
                                    if (file_cert.exists()) {
                                        if (cert_md5_from_server.compareTo(cert_md5_sh) != 0) {
                                            String myVendorLogin2 = getLogin();
                                            String vendor_star_url2 = server_url + "/v1/vendors/" + myVendorLogin2 + "/user_info_cert_upload/";
                                            // Ion drives this dialog with upload progress.
                                            ProgressDialog progress_bar = new ProgressDialog(TabInfoLocation.this);

                                            Ion.with(TabInfoLocation.this)
                                            .load(vendor_star_url2)
                                                    .setHeader("Token", authToken)
                                                    .setHeader("Did", deviceID)
                                                    .uploadProgressDialog(progress_bar)
                                                    .setMultipartFile("cert", "image/jpeg", file_cert)
                                                    .as(new TypeToken<by.telsara.minimarket.network.Status>() {})
                                                    .setCallback(new FutureCallback<by.telsara.minimarket.network.Status>() {
                                                        @Override
                                                        public void onCompleted(Exception e, by.telsara.minimarket.network.Status result) {
                                                            try {
                                                                // 203 means the image was accepted, while 402 and
                                                                // 403 show the cannot-get message. A null result
                                                                // throws and is only logged.
                                                                switch (result.getStatus()) {
                                                                    //Отправка файла фотографии успешна
                                                                    case 203:
                                                                        Toast.makeText(TabInfoLocation.this, getResources().getString(R.string.info_loc_cert_image_sent), Toast.LENGTH_SHORT).show();
                                                                        break;
                                                                    case 402:
                                                                        Toast.makeText(TabInfoLocation.this, getResources().getString(R.string.info_loc_cert_image_cant_get), Toast.LENGTH_SHORT).show();
                                                                        break;
                                                                    case 403:
                                                                        Toast.makeText(TabInfoLocation.this, getResources().getString(R.string.info_loc_cert_image_cant_get), Toast.LENGTH_SHORT).show();
                                                                        break;
                                                                }
                                                            } catch (Exception ec) {
                                                                ec.printStackTrace();
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                    break;
                                case 201:
                                    Toast.makeText(TabInfoLocation.this,getResources().getString(R.string.info_loc_data_updated), Toast.LENGTH_SHORT).show();
                                    break;
                                case 202:
                                    Toast.makeText(TabInfoLocation.this,getResources().getString(R.string.info_loc_data_updated), Toast.LENGTH_SHORT).show();
                                    break;
                                case 203:
                                    Toast.makeText(TabInfoLocation.this,getResources().getString(R.string.info_loc_data_updated), Toast.LENGTH_SHORT).show();
                                    break;
                                case 303:
                                    Toast.makeText(TabInfoLocation.this,getResources().getString(R.string.info_loc_data_not_modified), Toast.LENGTH_SHORT).show();
                                    break;
                                case 403:
                                    // For 403 the server's own message text is shown.
                                    Toast.makeText(TabInfoLocation.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                };
                new_get_cert_md5.execute();
            }
        } else {
            Toast toast = Toast.makeText(this, getResources().getString(R.string.auth_error_no_network), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The listener writes every fix into etGPS as "\n" followed by latitude, a comma and
     * longitude. That leading newline becomes part of the GPS value once it is saved.
     */
    private LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if(location != null) {
                etGPS.setText("\n" + location.getLatitude() + ", " + location.getLongitude());
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /**
     * Number of satellites reported in the most recent status event.
     */
    private int sat_count = 0;

    /**
     * Runs only on devices with GPS hardware. When the GPS provider is off, the location settings
     * screen opens instead. Each press registers a new status listener and requests updates for
     * locationListener.
     */
    public void GetGPS(View v) {
        // у устройства есть GPS?
        boolean gps = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR);

        if(gps) {
            List<String> list = locationManager.getProviders(true);
            for(int i=0; i<list.size(); ++i) {
                list.get(i).toString();
            }

            boolean gps_state = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(gps_state) {
                GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
                    @Override
                    public void onGpsStatusChanged(int event) {
                        if(event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                            // Resets the count and then counts the satellites in the fresh
                            // GpsStatus snapshot.
                            Iterable<GpsSatellite> satellites = locationManager.getGpsStatus(null).getSatellites();
                            sat_count = 0;
                            for (GpsSatellite satellite : satellites) {
                                sat_count++;
                            }
                        }
                    }
                };

                locationManager.addGpsStatusListener(gpsListener);
                // A zero minimum time and distance deliver every fix. Updates are requested from
                // the UI thread, so callbacks arrive there and may touch etGPS.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            } else {
                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        } else {
            Toast toast = Toast.makeText(TabInfoLocation.this, R.string.warning_gps_not_found, Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Returns "" for null. Locale.US keeps a '.' decimal separator, so 12.5 and 45.25 become
     * "12.500000, 45.250000".
     */
    private String formatLocation(Location location) {
        if(location == null) {
            return "";
        }
        return String.format(Locale.US, "%1$.6f, %2$.6f", location.getLatitude(), location.getLongitude());
    }

    /*
    Отключает текстовые watchers для vertical LinearLayout'ов
     */
    public void turnOffTextWathers() {
        etPhones1.removeTextChangedListener(pTextWatcher1);
        etPhones2.removeTextChangedListener(pTextWatcher2);
        etPhones3.removeTextChangedListener(pTextWatcher3);
        etPhones4.removeTextChangedListener(pTextWatcher4);
        etPhones5.removeTextChangedListener(pTextWatcher5);
        etPhones6.removeTextChangedListener(pTextWatcher6);
        etPhones7.removeTextChangedListener(pTextWatcher7);

    }

    /*
    Включает текстовые watchers для vertical LinearLayout'ов
     */
    public void turnOnTextWathers() {
        etPhones1.addTextChangedListener(pTextWatcher1);
        etPhones2.addTextChangedListener(pTextWatcher2);
        etPhones3.addTextChangedListener(pTextWatcher3);
        etPhones4.addTextChangedListener(pTextWatcher4);
        etPhones5.addTextChangedListener(pTextWatcher5);
        etPhones6.addTextChangedListener(pTextWatcher6);
        etPhones7.addTextChangedListener(pTextWatcher7);
    }

    /**
     * If cert.jpg exists, it opens in an image viewer. Otherwise the camera is started. The
     * existence check uses photo from onCreate, which is the same path getTempFile returns.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibMakePhoto:
                if (photo.exists()) {
                    Uri fileUri = Uri.fromFile(getTempFile(this));
                    Intent intent= new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(fileUri, "image/*");

                    startActivity(intent);
                } else {//проверка на доступность SDcard
                    if (isSDCardMounted()) {
                        //проверка свободного места на SDcard
                        if(getStorageFreeSpace() > FREE_SPACE_LIMIT) {
                            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                            // EXTRA_OUTPUT makes the camera write the full image into cert.jpg, so
                            // onActivityResult reads the file rather than any intent data.
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile(this)));
                            startActivityForResult(cameraIntent, 1);
                        } else {
                            Toast.makeText(this, R.string.valid_extstoragefreespace, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.valid_extstorage, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    private File getTempFile(Context context) {
        // The folder is made here, before the camera or the gallery copy writes into it. photo
        // and photo_for_thumb are computed once in onCreate and point to these same files.
        File path = new File(Environment.getExternalStorageDirectory(), "/android/data/"+context.getPackageName()+"/info");
        File file = new File(path, "cert.jpg");
        path.mkdirs();

        return file;
    }

    /**
     * Builds the thumbnail path in the same folder but does not create the folder. It relies on
     * getTempFile having run first, as it does in onCreate.
     */
    private File getTempThumbFile(Context context) {
        File path = new File(Environment.getExternalStorageDirectory(), "/android/data/"+context.getPackageName()+"/info");
        File file = new File(path, "cert_thumb.png");
        path.exists();

        return file;
    }

    /**
     * Only MEDIA_MOUNTED counts. Read-only storage is treated as unavailable.
     */
    public static boolean isSDCardMounted() {
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    //свободное место на внешнем хранилище в ГБ
    public double getStorageFreeSpace() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        double all_bytes;
        all_bytes = stat.getAvailableBlocks();
        all_bytes *= stat.getBlockSize();
        return roundResult(all_bytes/1024/1024/1024, 2);
    }

    /**
     * Scales by 10^dec, rounds, and scales back. With dec 2, 7.6294 becomes 762.94, which rounds
     * to 763 and returns 7.63. The int casts hold only while the scaled value fits in an int.
     */
    double roundResult(double l, int dec) {
        double p = (int) Math.pow(10, dec);
        l = l * p;
        double tmp = (int) Math.round(l);
        return (double) tmp / p;
    }

    /**
     * Static fields that carry the new certificate's hash and path into saveData(true), which
     * writes them as CERT_MD5 and CERT_PATH.
     */
    static String cert_md5;
    static String cert_path;

    /**
     * Both sources end in cert.jpg. For a gallery pick, the rotation comes from the content
     * resolver and the source is the picked file's path. For the camera, the rotation comes from
     * cert.jpg's EXIF data and the source is cert.jpg itself. After the rewrite, the hash is
     * taken, saved with saveData(true), and a thumbnail is made and shown. An exception stops the
     * remaining steps, and earlier steps stay done.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if ((requestCode == 1 || requestCode == SELECT_PICTURE) && resultCode == RESULT_OK) {
            int int_rotation = 0;
            String str_path_cert_big_jpg = "";
            try {
                if (requestCode == SELECT_PICTURE) {
                    Uri selectedImageUri = intent.getData();
                    int_rotation = getOrientation(this, selectedImageUri);
                    str_path_cert_big_jpg = getPath(selectedImageUri);
                } else {
                    File file_cert = getTempFile(this);
                    int_rotation = getOrientation(this, Uri.fromFile(file_cert));
                    str_path_cert_big_jpg = file_cert.getPath();
                }
                File f = getTempFile(this);
                // Receives the rotation, which may be -1 when unknown, the source path and the
                // target file.
                TestSync.MakeBigImageFile(int_rotation, str_path_cert_big_jpg, f);
                // This hash is stored as CERT_MD5 and later compared with the server's hash to
                // decide whether to upload.
                cert_md5 = MD5.getFileMD5String(f); //эталоный md5 хэш сертификата
                cert_path = f.getPath();

                saveData(true);

                //Сохранение thumbnail-а
                File f2 = photo_for_thumb;
                TestSync.MakeThumbFromImageFile(getResources(), f, f2);

                Bitmap cert_thumb = BitmapFactory.decodeFile(photo_for_thumb.getPath());
                ibMakePhoto.setImageBitmap(cert_thumb);
                ibMakePhoto.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (intent != null) {
                // Check if the result includes a thumbnail Bitmap
                if (intent.getExtras() != null) {
                    intent.getExtras().get("data");
                }
            }
        }
    }

    /**
     * Get the rotation of the given image.
     * @param context
     * @param photoUri
     * @return rotation in degrees or -1 if unknown
     */
    public static int getOrientation(Context context, Uri photoUri) {
        if ("content".equals(photoUri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(photoUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

            int rotation;
            if ((cursor != null) && (cursor.getCount() == 1)) {
                cursor.moveToFirst();
                rotation = cursor.getInt(0);
                cursor.close();
            } else {
                return -1;
            }

            return rotation;
        }

        // Try EXIF lookup for a file URI
        int exifOrientation;
        try {
            ExifInterface exif = new ExifInterface(photoUri.getPath());
            exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
        } catch (IOException ioe) {
            return -1;
        }

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_NORMAL: return 0;
            default: return -1;
        }
    }

    /**
     * Deleting cert.jpg also clears cert_md5 and stores the empty hash through saveData(true). The
     * returned value is the result of the last delete attempted: the thumbnail's when it exists.
     * It is false when neither file exists.
     */
    private boolean deletePhotoFile(Context context) {
        File path = new File(Environment.getExternalStorageDirectory(), "/android/data/"+context.getPackageName()+"/info");
        File file = new File(path, "cert.jpg");
        Boolean res = false;
        if(file.exists()) {
            res = file.delete();

            cert_md5 = "";
            saveData(true);
        }

        path = new File(Environment.getExternalStorageDirectory(), "/android/data/"+context.getPackageName()+"/info");
        file = new File(path, "cert_thumb.png");
        if(file.exists()) {
            res = file.delete();
        }
        return res;
    }

    /**
     * Uses the first account of the app's type and records it as the connected account. Returns ""
     * when there is none.
     */
    public String getLogin() {
        String accountName = "";

        Account[] accounts = mAccountManager.getAccountsByType("by.telsara.minimarket.auth");
        if(accounts.length > 0) {
            mConnectedAccount = accounts[0];
            accountName = accounts[0].name;
        }

        return accountName;
    }

    /**
     * Passing this activity lets the account manager show its own screens to add or choose an
     * account. With a null handler, the callback runs on the main thread. On any failure authToken
     * stays null and the error is only logged.
     */
    public void getTokenForAccountCreateIfNeeded(String accountType, String authTokenType) {
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                Bundle bundle;
                try {
                    bundle = future.getResult();
                    authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    if (authToken != null) {
                        String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                        mConnectedAccount = new Account(accountName, "by.telsara.minimarket.auth");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }};

        mAccountManager.getAuthTokenByFeatures(accountType, authTokenType, null, this, null, null,
                callback, null);
    }

    /**
     * Handles status codes the same way as the inline GetRemoteCertMD5 in SaveInfo. The difference
     * is that for status 200 a new UploadUserInfoTask is set up with the value 3 and the stored
     * certificate path, instead of an Ion upload.
     */
    @Override
    public void onTaskComplete(UploadUserInfoTask task) {
        if (task.isCancelled()) {
            Toast.makeText(this,R.string.task_cancelled,Toast.LENGTH_LONG).show();
        } else {
            try {
                by.telsara.minimarket.network.Status result = task.get();
                switch (result.getStatus()) {
                    //получен md5 сертификата с сервера, при отличии от локального сертификат отправляется
                    case 200:
                        String cert_md5_from_server = result.getMessage();
                        sPref = getSharedPreferences("Info", Context.MODE_PRIVATE);

                        String cert_md5_sh = sPref.getString(CERT_MD5, "");
                        String cert_path_sh = sPref.getString(CERT_PATH, "");

                        File file_cert = new File(cert_path_sh);
                        if (file_cert.exists()) {
                            // The upload task is set up only when the stored file exists and the
                            // hashes differ.
                            if (cert_md5_from_server.compareTo(cert_md5_sh) != 0) {
                                String myVendorLogin = getLogin();
                                mAsyncTaskManager.setupTask(new UploadUserInfoTask(getResources(), 3, myVendorLogin, authToken, deviceID, cert_path_sh));
                            }
                        }
                        break;
                    case 201:
                        Toast.makeText(this, getResources().getString(R.string.info_loc_data_updated), Toast.LENGTH_SHORT).show();
                        break;
                    case 202:
                        Toast.makeText(this,  getResources().getString(R.string.info_loc_data_updated), Toast.LENGTH_SHORT).show();
                        break;
                    case 203:
                        Toast.makeText(this,  getResources().getString(R.string.info_loc_data_updated), Toast.LENGTH_SHORT).show();
                        break;
                    case 303:
                        Toast.makeText(this,  getResources().getString(R.string.info_loc_data_not_modified), Toast.LENGTH_SHORT).show();
                        break;
                    case 403:
                        Toast.makeText(this, result.getMessage(), Toast.LENGTH_SHORT).show();
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //подключает text watcher поля телефона при получении фокуса и отключает при его потере
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Attaching watchers only while a field is focused means text placed by
        // LoadPhoneLinesWithData, or cleared by DelPhoneLine on an unfocused row, is not processed
        // by a watcher.
        switch(view.getId()) {
            case R.id.etPhones1:
                if(hasFocus) {
                    etPhones1.addTextChangedListener(pTextWatcher1);
                } else {
                    etPhones1.removeTextChangedListener(pTextWatcher1);
                }
                break;
            case R.id.etPhones2:
                if(hasFocus) {
                    etPhones2.addTextChangedListener(pTextWatcher2);
                } else {
                    etPhones2.removeTextChangedListener(pTextWatcher2);
                }
                break;
            case R.id.etPhones3:
                if(hasFocus) {
                    etPhones3.addTextChangedListener(pTextWatcher3);
                } else {
                    etPhones3.removeTextChangedListener(pTextWatcher3);
                }
                break;
            case R.id.etPhones4:
                if(hasFocus) {
                    etPhones4.addTextChangedListener(pTextWatcher4);
                } else {
                    etPhones4.removeTextChangedListener(pTextWatcher4);
                }
                break;
            case R.id.etPhones5:
                if(hasFocus) {
                    etPhones5.addTextChangedListener(pTextWatcher5);
                } else {
                    etPhones5.removeTextChangedListener(pTextWatcher5);
                }
                break;
            case R.id.etPhones6:
                if(hasFocus) {
                    etPhones6.addTextChangedListener(pTextWatcher6);
                } else {
                    etPhones6.removeTextChangedListener(pTextWatcher6);
                }
                break;
            case R.id.etPhones7:
                if(hasFocus) {
                    etPhones7.addTextChangedListener(pTextWatcher7);
                } else {
                    etPhones7.removeTextChangedListener(pTextWatcher7);
                }
                break;
        }
    }

    /**
     * Fetches the server's stored certificate hash off the UI thread and shows a progress dialog
     * meanwhile. Its authToken and deviceID fields shadow the activity's fields of the same names.
     */
    public class GetRemoteCertMD5 extends AsyncTask<String, Void, by.telsara.minimarket.network.Status> {

        ParseComServer parseComService = new ParseComServer();
        private String user_login = "";
        private String authToken = "";
        private String deviceID = "";
        private String cert = "";
        /**
         * Created when the task is constructed, which in SaveInfo happens on the UI thread.
         */
        ProgressDialog progressDialog = new ProgressDialog(TabInfoLocation.this);

        public GetRemoteCertMD5(String user_login, String authToken, String deviceID) {
            this.user_login = user_login;
            this.authToken = authToken;
            this.deviceID = deviceID;
        }

        @Override
        protected void onPreExecute() {
            // A null token cancels the task. AsyncTask then calls onCancelled instead of
            // onPostExecute, so the dialog is never shown or dismissed.
            if (authToken == null) {
                Toast.makeText(TabInfoLocation.this,"Please connect first 9", Toast.LENGTH_SHORT).show();
                cancel(true);
            } else {
                progressDialog.show();
            }
        }

        @Override
        protected by.telsara.minimarket.network.Status doInBackground(String... params) {
            by.telsara.minimarket.network.Status status = null;
            try {
                // Here the token is sent with a "Bearer " prefix, while the Ion requests send it
                // bare in the Token header.
                status = parseComService.getUserInfoCertMD5(user_login, "Bearer " + authToken, deviceID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Returns null when the call throws, and onPostExecute receives that null.
            return status;
        }

        @Override
        protected void onPostExecute(by.telsara.minimarket.network.Status status) {
            progressDialog.dismiss();
        }
    }

    /**
     * Checks four prefix tables in order using String.contains. Each match sets that group's
     * drawable and makes the button visible, and a later group's match overwrites an earlier one.
     * With no match, the button keeps its current image and visibility. The prefixes contain
     * spaces, so they match the spaced international form that the formatting methods above
     * produce.
     */
    public void put_cell_company_logos(String phonenum, ImageButton ibLogo) {

        String[] mts_codes_array = new String[] {"+375 29 2", "+375 29 5", "+375 29 7", "+375 29 8","+375 33"};

        String[] velcom_codes_array = new String[] {"+375 29 1", "+375 29 3", "+375 29 4", "+375 29 6", "+375 29 9", "+375 44 "};

        String[] life_codes_array = new String[] {"+375 25 "};


        String[] other_codes_array = new String[] {
                "+375 163 ",
                "+375 2232 ",
                "+375 1715 ",
                "+375 1643 ",
                "+375 1511 ",
                "+375 2131 ",
                "+375 225 ",
                "+375 2251 ",
                "+375 1777 ",
                "+375 2344 ",
                "+375 2153 ",
                "+375 162 ",
                "+375 2336 ",
                "+375 2231 ",
                "+375 2151 ",
                "+375 2330 ",
                "+375 1771 ",
                "+375 212 ",
                "+375 1512 ",
                "+375 1772 ",
                "+375 1594 ",
                "+375 1646 ",
                "+375 2156 ",
                "+375 2230 ",
                "+375 232 ",
                "+375 2233 ",
                "+375 2139 ",
                "+375 152 ",
                "+375 1522 ",
                "+375 1716 ",
                "+375 2333 ",
                "+375 2157 ",
                "+375 2248 ",
                "+375 1644 ",
                "+375 2137 ",
                "+375 1563 ",
                "+375 2354 ",
                "+375 1641 ",
                "+375 2353 ",
                "+375 2334 ",
                "+375 1775 ",
                "+375 1564 ",
                "+375 1652 ",
                "+375 1645 ",
                "+375 1595 ",
                "+375 2345 ",
                "+375 1631 ",
                "+375 2237 ",
                "+375 1793 ",
                "+375 2244 ",
                "+375 2236 ",
                "+375 1642 ",
                "+375 1719 ",
                "+375 1596 ",
                "+375 2337 ",
                "+375 2245 ",
                "+375 2238 ",
                "+375 2241 ",
                "+375 2234 ",
                "+375 1796 ",
                "+375 2356 ",
                "+375 2132 ",
                "+375 1561 ",
                "+375 2138 ",
                "+375 1774 ",
                "+375 2347 ",
                "+375 1647 ",
                "+375 1794 ",
                "+375 1633 ",
                "+375 1651 ",
                "+375 1713 ",
                "+375 17 ",
                "+375 2152 ",
                "+375 222 ",
                "+375 2351 ",
                "+375 1773 ",
                "+375 1515 ",
                "+375 2240 ",
                "+375 1797 ",
                "+375 2355 ",
                "+375 1797 ",
                "+375 1770 ",
                "+375 1597 ",
                "+375 214 ",
                "+375 2357 ",
                "+375 2161 ",
                "+375 2235 ",
                "+375 1591 ",
                "+375 1593 ",
                "+375 2350 ",
                "+375 165 ",
                "+375 1779 ",
                "+375 214 ",
                "+375 2155 ",
                "+375 1632 ",
                "+375 2340 ",
                "+375 2339 ",
                "+375 2159 ",
                "+375 2342 ",
                "+375 1513 ",
                "+375 2135 ",
                "+375 2246 ",
                "+375 1562 ",
                "+375 1795 ",
                "+375 1776 ",
                "+375 1592 ",
                "+375 1710 ",
                "+375 1792 ",
                "+375 1717 ",
                "+375 1655 ",
                "+375 2136 ",
                "+375 1718 ",
                "+375 2158 ",
                "+375 2346 ",
                "+375 2247 ",
                "+375 2242 ",
                "+375 2133 ",
                "+375 1714 ",
                "+375 2243 ",
                "+375 2332 ",
                "+375 2154 ",
                "+375 2239 ",
                "+375 2130 ",
                "+375 1514 "
        };
        // The first match in each table sets the image and stops that table's loop. The remaining
        // tables are still checked.
        for(int i = 0; i < mts_codes_array.length; i++) {
            if(phonenum.contains(mts_codes_array[i])) {
                ibLogo.setImageDrawable(getResources().getDrawable(R.drawable.mts));
                ibLogo.setVisibility(View.VISIBLE);
                break;
            }
        }

        for(int i = 0; i < velcom_codes_array.length; i++) {
            if(phonenum.contains(velcom_codes_array[i])) {
                ibLogo.setImageDrawable(getResources().getDrawable(R.drawable.velcom));
                ibLogo.setVisibility(View.VISIBLE);
                break;
            }
        }

        for(int i = 0; i < life_codes_array.length; i++) {
            if(phonenum.contains(life_codes_array[i])) {
                ibLogo.setImageDrawable(getResources().getDrawable(R.drawable.life));
                ibLogo.setVisibility(View.VISIBLE);
                break;
            }
        }

        // This last table's drawable wins over any earlier group that also matched.
        for(int i = 0; i < other_codes_array.length; i++) {
            if(phonenum.contains(other_codes_array[i])) {
                ibLogo.setImageDrawable(getResources().getDrawable(R.drawable.phone));
                ibLogo.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Reads the file path of a picked image from the MediaStore DATA column through an
     * activity-managed cursor. A missing column throws IllegalArgumentException, which is caught
     * in onActivityResult.
     */
    @SuppressWarnings("deprecation")
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


}
