/*
 * Adds, edits or displays one client record (name, color, UNP, address) together with a list of
 * contacts stored as one JSON string. onCreate picks the mode from the intent extras, loads the
 * row through AppSQLData and fills the fields. onResume rebuilds the contact list from that JSON;
 * it runs on every return and is also called by hand after any contact change. Adding, editing and
 * deleting a contact each rewrite the whole JSON text held in edit_client_contacts. In edit mode
 * they also write it to the database at once, while in add mode it is saved only when the client
 * is inserted.
 */
package by.telsara.minimarket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flask.colorpicker.ColorPickerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabClientsAdd extends Activity implements OnClickListener {

	EditText etAddEditClient, etClientUNP, etClientAddress;
	TextView tvClientsContacts;
	Button btnAddClient;
	ListView lvContacts;
	ArrayList<ClientContacts> contacts;
	ClientContactsAdapter clientContactsAdapter;
	ImageButton ibClientsAddColorSelect, ibClientContactAdd;
	
	/**
	 * Item ids for the contact context menu, added in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	final int CL_RENAME_CLIENT_CONTACT = 1;
	final int CL_DELETE_CLIENT_CONTACT = 2;
	/**
	 * Mode ids read from the intent, where 0 means the extra was absent; when both are set, edit
	 * mode wins because onCreate tests it first.
	 */
	long intent_view_client_id, intent_edit_client_id;
	
	/**
	 * Built with the activity as context; each use below opens it just before the query and closes
	 * it right after.
	 */
	AppSQLData db = new AppSQLData(this);
	/**
	 * edit_client_contacts is the working contacts JSON in every mode: fill_contacts_data parses
	 * it, the contact dialogs replace it, and the save button writes it. It alone starts as "",
	 * and the other strings stay null until a row is loaded.
	 */
	String edit_client_name, edit_client_color, edit_client_unp, edit_client_address, edit_client_contacts = "";
	ArrayList<ClientContacts> client_contacts;
	String view_client_name, view_client_color, view_client_unp, view_client_address, view_client_contacts = "";
	/**
	 * Client color as an ARGB int, where 0 means no color; onClick passes it unchanged to
	 * updateClient or InsertClient.
	 */
	int currentBackgroundColor = 0;
	/**
	 * Color of the contact open in the contact dialog; it is reset to 0 after each saved contact.
	 */
	int currentBackgroundColorForContacts = 0;
	/**
	 * When false, a saved contact gets the text "null" as its color. The client color long-press
	 * clears it as well, because both handlers share this flag.
	 */
	boolean color_is_set=false;

	/**
	 * Three modes. With an edit id it loads the row and fills editable fields; with a view id it
	 * loads the row and locks every control; with neither it leaves an empty add form.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_clients_add);

		etAddEditClient = (EditText) findViewById(R.id.etClientAddEdit);
		etClientUNP = (EditText) findViewById(R.id.etClientUNP);
		etClientAddress = (EditText) findViewById(R.id.etClientAddress);
		tvClientsContacts = (TextView) findViewById(R.id.tvClientsContacts);
		btnAddClient = (Button) findViewById(R.id.btnAddClient);
		lvContacts = (ListView) findViewById(R.id.lvContacts);
		ibClientsAddColorSelect = (ImageButton) findViewById(R.id.ibClientsContactsAddSelectColor);
		ibClientContactAdd = (ImageButton) findViewById(R.id.ibClientContactAdd);

		btnAddClient.setOnClickListener(this); // слушатель событий на кнопку
		
		ibClientsAddColorSelect.setOnClickListener(this); // слушатель событий на кнопку
		ibClientContactAdd.setOnClickListener(this); // слушатель событий на кнопку
		ibClientsAddColorSelect.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// долгое нажатие сбрасывает цвет клиента
				etAddEditClient.setBackgroundDrawable(null);

				color_is_set=false;
				currentBackgroundColor = 0;
				return true;
			}
		});
		
		// получаем intent по которому открыли окно и смотрим или добавляем или редактируем
		Intent intent = getIntent();
		// The default of 0 makes a missing extra count as "not this mode".
		intent_view_client_id = intent.getLongExtra("view_client_id", 0);
		intent_edit_client_id = intent.getLongExtra("edit_client_id", 0);
		if (intent_edit_client_id > 0) {
			try {
				db.open();
				Cursor c = db.getClientNameByID(intent_edit_client_id);
				// If the query returns several rows the last one wins; with no rows the fields
				// stay null.
				while (c.moveToNext()) {
					edit_client_name = c.getString(c.getColumnIndex("Name"));
					edit_client_color = c.getString(c.getColumnIndex("Color"));
					edit_client_unp = c.getString(c.getColumnIndex("UNP"));
					edit_client_address = c.getString(c.getColumnIndex("Address"));
					edit_client_contacts = c.getString(c.getColumnIndex("Contacts"));
				}
				c.close();
				db.close();
				setTitle(R.string.rename_client_title);
				etAddEditClient.setText(edit_client_name);
				etClientUNP.setText(edit_client_unp);
				etClientAddress.setText(edit_client_address);
				// теперь заполним список с контактами
				if (edit_client_contacts.length()>0) fill_contacts_data();
				// The color is stored as hex without '#', and "0" means none; for example
				// "ff3366cc" becomes parseColor("#ff3366cc"), an opaque color.
				if (edit_client_color != null && !edit_client_color.equals("0")) {
					currentBackgroundColor = Color.parseColor("#" + edit_client_color);
					// закрасим фон
					try {
						Drawable shape = getResources().getDrawable(R.drawable.base_white_gray_color);
						// SCREEN mode lightens the shape toward the chosen color, giving a tinted
						// background instead of a solid fill.
						shape.setColorFilter(currentBackgroundColor, PorterDuff.Mode.SCREEN);
						etAddEditClient.setBackgroundDrawable(shape);
						// Every place that applies the tinted shape also fixes the height at 70
						// pixels.
						etAddEditClient.setHeight(70);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			btnAddClient.setText(R.string.edit_good);
		} else if (intent_view_client_id > 0) {
			try {
				db.open();
				Cursor c = db.getClientNameByID(intent_view_client_id);
				while (c.moveToNext()) {
					view_client_name = c.getString(c.getColumnIndex("Name"));
					view_client_color = c.getString(c.getColumnIndex("Color"));
					view_client_unp = c.getString(c.getColumnIndex("UNP"));
					view_client_address = c.getString(c.getColumnIndex("Address"));
					view_client_contacts = c.getString(c.getColumnIndex("Contacts"));
				}
				c.close();
				db.close();
				setTitle(R.string.view_client_title);
				// теперь устанавним правильный текст и гасим элементы управления 
				etAddEditClient.setText(view_client_name);
				// The fields are disabled, and their text is forced to black so it stays readable.
				etAddEditClient.setEnabled(false);
				etAddEditClient.setTextColor(Color.BLACK);
				etClientUNP.setText(view_client_unp);
				etClientUNP.setEnabled(false);
				etClientUNP.setTextColor(Color.BLACK);
				etClientAddress.setText(view_client_address);
				etClientAddress.setEnabled(false);
				etClientAddress.setTextColor(Color.BLACK);
				ibClientsAddColorSelect.setVisibility(View.GONE);
				ibClientsAddColorSelect.setEnabled(false);
				ibClientContactAdd.setEnabled(false);
				ibClientContactAdd.setVisibility(View.GONE);
				// теперь заполним список с контактами
				if (view_client_contacts.length()>0) fill_contacts_data();
				if (view_client_color != null && !view_client_color.equals("0")) {
					currentBackgroundColor = Color.parseColor("#" + view_client_color);
					// закрасим фон
					try {
						Drawable shape = getResources().getDrawable(R.drawable.base_white_gray_color);
						shape.setColorFilter(currentBackgroundColor, PorterDuff.Mode.SCREEN);
						etAddEditClient.setBackgroundDrawable(shape);
						etAddEditClient.setHeight(70);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// In view mode the button only closes the screen (see onClick).
			btnAddClient.setText(R.string.close);
		} else {
			btnAddClient.setText(R.string.add_group);
		}
	}

	/**
	 * Re-checks the permissions and rebuilds the contact list and a fresh adapter each time. The
	 * contact dialogs call it directly after changing the JSON so that the list refreshes.
	 */
	protected void onResume() {
		super.onResume();
		// заполняем данные
		db.open();

        // The permission check hides the button in every mode, including view mode, where it would
        // act as Close.
        if (db.isAllowedToAddClients()) {
            btnAddClient.setOnClickListener(this); // слушатель событий на кнопку
            btnAddClient.setVisibility(View.VISIBLE);
        } else {
            btnAddClient.setClickable(false);
            btnAddClient.setVisibility(View.GONE);
        }

		db.close();
		// теперь заполним список с контактами
		fill_contacts_data();
		clientContactsAdapter = new ClientContactsAdapter(this, client_contacts);
		if (intent_edit_client_id > 0){
			// Rename and delete exist only while editing; in add mode contacts can be added but
			// not changed from the list.
			registerForContextMenu(lvContacts); // это надо зарегить только в случае если редактируем такое, то есть если не добавляем новое
		}		
	    lvContacts.setAdapter(clientContactsAdapter); // наполняем
	    
	    lvContacts.setOnItemClickListener(new OnItemClickListener() {
	    	  public void onItemClick(AdapterView<?> parent, View view,
	          int position, long id) {
	       }
	       });
	}

	/**
	 * Each entry appears only if its permission is granted, so the menu can be empty.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		db.open();
        if (db.isAllowedToEditClients()) {
            menu.add(0, CL_RENAME_CLIENT_CONTACT, 0, R.string.rename_group);
        }
        if (db.isAllowedToDeleteClients()) {
            menu.add(0, CL_DELETE_CLIENT_CONTACT, 0, R.string.delete_group);
        }

		db.close();
	}

	/**
	 * Fills client_contacts from JSON shaped like
	 * {"contact":[{id,name,phone,position,color,email,marker},...]}. With an edit or view id it
	 * first reloads the Contacts column into edit_client_contacts, replacing the in-memory copy;
	 * in add mode it parses the in-memory copy as it is.
	 */
	public void fill_contacts_data() {
		long selected_client_id = 0;
		try {
			// берём контакты из базы для редактируемого или просматриваемого клиента
			if (intent_edit_client_id > 0) {
				selected_client_id = intent_edit_client_id;
			} else if (intent_view_client_id > 0) {
				selected_client_id = intent_view_client_id;
			}
			if (selected_client_id > 0) {
				db.open();
				Cursor c = db.getClientNameByID(selected_client_id);
				// When no row is found, the previous edit_client_contacts is kept.
				if (c.getCount() > 0) {
					while (c.moveToNext()) {
						edit_client_contacts = c.getString(c.getColumnIndex("Contacts"));
					}
				}
				c.close();
				db.close();
			}

			// формируем список
			client_contacts = new ArrayList<ClientContacts>();
			String contacts = edit_client_contacts; 
			// When the text is empty, the header keeps whatever text it already had.
			if (contacts.length() > 0) {
				JSONObject root_json = new JSONObject(contacts);
				JSONArray contact_jsona = root_json.getJSONArray("contact");
				int contact_jsona_len = contact_jsona.length();
				for (int i = 0; i < contact_jsona_len; i++) {
					JSONObject json_data = contact_jsona.getJSONObject(i);
					String jsona_marker = json_data.getString("marker");
					// Marker "0" is a visible contact. Deleting sets "1" and keeps the entry in
					// the array, so its id stays taken.
					if (jsona_marker.equals("0")) {
						ClientContacts clientContact = new ClientContacts();
						// A missing key throws JSONException, which is caught below; the list then
						// holds only the contacts parsed so far, and the header is left unchanged.
						clientContact.setId(json_data.getLong("id"));
						clientContact.setPhone(json_data.getString("phone"));
						clientContact.setPosition(json_data.getString("position"));
						clientContact.setColor(json_data.getString("color"));
						clientContact.setName(json_data.getString("name"));
						clientContact.setEmail(json_data.getString("email"));
						client_contacts.add(clientContact);
					}
				}
				// если в массиве есть контакты, то добавляем их количество в заголовок
				if (client_contacts.size() > 0) {
					// For example, three visible contacts show the label followed by " (3)".
					tvClientsContacts.setText(getResources().getString(R.string.client_contacts_text_view) + " (" + client_contacts.size() + ")");
				} else {
					tvClientsContacts.setText(getResources().getString(R.string.client_contacts_text_view));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 1 when valid, or otherwise the string resource id of the message to show; only the
	 * name is checked.
	 */
	public int validData(String name) {
		int validName = validName(name);
		if (validName != 1) return validName;
		return 1;
	}
	

	/**
	 * Checks run on the trimmed name. An empty or blank name gives valid_name_1, more than 100
	 * characters gives valid_name_2, and a name the database already counts gives valid_name_3; "
	 * Shop  " is checked as "Shop".
	 */
	private int validName(String name) {
		// проверка на валидность    
		if (name.length() > 0) {
			name = name.trim();
			if (name.length() < 1)
				return R.string.valid_name_1;
			if (name.length() > 100)
				return R.string.valid_name_2;
			// а теперь проверяем на то, есть ли такое имя уже в базе
			db.open();
			Cursor c = db.getClientCountByName(name);
			int cnt = 0;
			while (c.moveToNext()) {
				// The last row's Counter wins; with no rows cnt stays 0 and the name counts as
				// new.
				cnt = c.getInt(c.getColumnIndex("Counter"));
			}
			c.close();
			db.close();
			if (cnt > 0)
				return R.string.valid_name_3;
		} else {
			return R.string.valid_name_1;
		}
		return 1;
	}

	@Override
	public void onClick(View v) {
		// An id of 0 tells onClientContactAddEdit to add a new contact rather than edit one.
		final long new_contact_id = 0;
		switch (v.getId()) {
		case R.id.ibClientsContactsAddSelectColor:
            ColorSelectDialog();
			break;
		case R.id.ibClientContactAdd:
            // The dialog gets the JSON as it is now and builds its result from that text.
            onClientContactAddEdit(intent_edit_client_id, edit_client_contacts, new_contact_id);
			break;
			
		case R.id.btnAddClient:
			if (intent_view_client_id > 0) {
				finish();
			} else if (intent_edit_client_id > 0 || (intent_edit_client_id == 0 && intent_view_client_id == 0)) {
				int _toast = validData(String.valueOf(etAddEditClient.getText()));
				// если условие было на редактирование и имя такого клиента есть в базе
				if (intent_edit_client_id > 0){
					db.open();
					// When isClientNameExists reports true for this id and the typed name, the
					// result is forced to 1. This replaces any message from validData, so the
					// update goes ahead.
					boolean is_already_exists = db.isClientNameExists(intent_edit_client_id, String.valueOf(etAddEditClient.getText()));
					db.close();
					if (is_already_exists) _toast = 1;
				}
				if (_toast == 1) {
					if (intent_edit_client_id > 0) {
						db.open();
						// The client color int (0 if none) and the current contacts JSON are saved
						// together with the text fields.
						db.updateClient(String.valueOf(etAddEditClient.getText()), currentBackgroundColor, intent_edit_client_id,  String.valueOf(etClientUNP.getText()), String.valueOf(etClientAddress.getText()), edit_client_contacts);
						db.close();
					} else {
						db.open();
						// Contacts added in add mode live only in edit_client_contacts until this
						// insert writes them with the new client.
						db.InsertClient(String.valueOf(etAddEditClient.getText()), currentBackgroundColor, String.valueOf(etClientUNP.getText()), String.valueOf(etClientAddress.getText()), edit_client_contacts);
						db.close();
					}
					finish();
				} else {
					// _toast holds the resource id returned by validName.
					Toast.makeText(getBaseContext(), getResources().getText(_toast), Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
		
	} 

	/**
	 * OK stores the picked ARGB color in currentBackgroundColor and tints the name field; Cancel
	 * leaves the color as it was. The color reaches the database only when the client is saved.
	 */
	private void ColorSelectDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.color_selector, null);
		ColorPickerView cpv = (ColorPickerView) view.findViewById(R.id.color_picker_view);

		builder.setMessage(R.string.color_select)
		.setView(view)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.color_select_ok_button), new DialogInterface.OnClickListener() { // задаем кнопки
			public void onClick(DialogInterface dialog, int id) {
				// cpv is effectively final, so the inner listener can read it.
				currentBackgroundColor = cpv.getSelectedColor();
				try{
				Drawable shape = getResources().getDrawable(R.drawable.base_white_gray_color); 
			    shape.setColorFilter(currentBackgroundColor, PorterDuff.Mode.SCREEN);
				etAddEditClient.setBackgroundDrawable(shape);
				etAddEditClient.setHeight(70);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		})			
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { // задаем кнопки	
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Works like ColorSelectDialog, but tints the contact dialog's name field and sets
	 * currentBackgroundColorForContacts through setCurrentColor.
	 */
	private void ColorSelectDialogForContacts(final EditText etClientAddEdit) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.color_selector, null);
		final ColorPickerView cpv = (ColorPickerView) view.findViewById(R.id.color_picker_view);

		builder.setMessage(R.string.color_select)
		.setView(view)
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.color_select_ok_button), new DialogInterface.OnClickListener() { // задаем кнопки
			public void onClick(DialogInterface dialog, int id) {
				setCurrentColor(cpv.getSelectedColor());
				try{
				Drawable shape = getResources().getDrawable(R.drawable.base_white_gray_color); 
			    shape.setColorFilter(getCurrentColor(), PorterDuff.Mode.SCREEN);
			    etClientAddEdit.setBackgroundDrawable(shape);
			    etClientAddEdit.setHeight(70);
			    // The flag is set only if the tint was applied without an exception, so the
			    // contact is saved with this color.
			    color_is_set=true;
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		})			
		.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { // задаем кнопки	
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Accessor pair for the contact color, used by the contact color picker.
	 */
	public int getCurrentColor(){
		return currentBackgroundColorForContacts;
	}
	
	public void setCurrentColor(int color){
		currentBackgroundColorForContacts = color;
	}
	
    /**
     * Opens the contact form; an edit_contact_id of 0 means add, and any other value prefills the
     * fields from the entry with that id in contact_json. On confirm it rebuilds the whole
     * "contact" array from contact_json, replacing or appending one entry. It then stores the
     * result and calls onResume to refresh the list.
     */
    private void onClientContactAddEdit(final long intent_edit_client_id, final String contact_json, final long edit_contact_id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        JSONArray data = null;
        
        View view = inflater.inflate(R.layout.tab_client_contact_info, null);
        final EditText etClientAddEdit = (EditText) view.findViewById(R.id.etClientAddEdit);
        final AutoCompleteTextView etClientPosition = (AutoCompleteTextView) view.findViewById(R.id.etClientUNP);
        final EditText etClientContactPhoneNumber = (EditText) view.findViewById(R.id.etClientContactPhoneNumber);
        final EditText etClientContactEmail = (EditText) view.findViewById(R.id.etClientContactEmail);

        ImageButton ibClientsContactsAddSelectColor = (ImageButton) view.findViewById(R.id.ibClientsContactsAddSelectColor);
        ibClientsContactsAddSelectColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                ColorSelectDialogForContacts(etClientAddEdit);
			}
		});
        // A long press removes the contact's color, so it will be saved as "null".
        ibClientsContactsAddSelectColor.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// долгое нажатие сбрасывает цвет контакта
				etClientAddEdit.setBackgroundDrawable(null);

				color_is_set=false;
				currentBackgroundColorForContacts = 0;
				return true;
			}
		});
        
        
		String btn_caption;
		// Both branches clear the flag; the prefill below sets it again when the stored contact
		// has a color.
		if (edit_contact_id == 0){
			btn_caption = getResources().getString(R.string.add_group);
			color_is_set = false;
		} else {
			btn_caption = getResources().getString(R.string.rename_group);
			color_is_set=false;
			// при редактировании заполняем поля данными контакта
			try {
				JSONObject root_json = new JSONObject();
				// With an empty or null JSON nothing is prefilled and the form stays blank.
				if (contact_json !=null && contact_json.length() > 0){
					try {
						root_json = new JSONObject(contact_json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					try {
						data = root_json.getJSONArray("contact");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int json_data_len = data.length();
					for (int i = 0; i < json_data_len; i++) {
						JSONObject json_data = data.getJSONObject(i);
						// Only the first entry with the matching id fills the form, because of the
						// break below.
						if (edit_contact_id == json_data.getInt("id")) {
							etClientAddEdit.setText(json_data.getString("name"));
							String color = json_data.getString("color");
							// "null" is the text that save writes for a contact without a color.
							if (!color.equals("") && (color.length() > 0) && !color.equals("null")) {
							    int color_current = Color.parseColor("#"+color);
							    // Loading the stored color here means a save without picking a new
							    // one keeps it.
							    currentBackgroundColorForContacts = color_current;
							    Drawable shape = getResources().getDrawable(R.drawable.base_white_gray_color); 
							    shape.setColorFilter(currentBackgroundColorForContacts, PorterDuff.Mode.SCREEN);
								etClientAddEdit.setBackgroundDrawable(shape);
								etClientAddEdit.setHeight(70);
								color_is_set=true;
							}
							etClientPosition.setText(json_data.getString("position"));
							etClientContactPhoneNumber.setText(json_data.getString("phone"));
							etClientContactEmail.setText(json_data.getString("email"));
							break;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        
        builder.setView(view)
        .setCancelable(false)
        .setPositiveButton(btn_caption, new DialogInterface.OnClickListener() { // задаем положительную кнопку
        public void onClick(DialogInterface dialog, int id) {
        	String detail_name = etClientAddEdit.getText().toString().trim();
        	String detail_posit = etClientPosition.getText().toString().trim();
        	String detail_phone = etClientContactPhoneNumber.getText().toString().trim();
        	String detail_email = etClientContactEmail.getText().toString().trim();
       		JSONArray arr;
			try {
				arr = new JSONArray();
				JSONObject json = new JSONObject();
				JSONObject contact_entry = new JSONObject();
				int json_data_len;
				// With no existing JSON the first contact gets id 1.
				int new_id = 1;
				
				if (contact_json !=null && contact_json.length() > 0){
					List<Integer> nums = new ArrayList<Integer>();
					json = new JSONObject(contact_json);
					JSONArray data1 = json.getJSONArray("contact");
					json_data_len = data1.length();
					for (int i = 0; i < json_data_len; i++) {
						JSONObject json_data2 = data1.getJSONObject(i);
						int json_data2_id = json_data2.getInt("id");
						// When editing, the matching entry is replaced by a fresh object with the
						// same id and marker "0". All other entries are copied unchanged,
						// including deleted ones with marker "1".
						if (edit_contact_id > 0) {
							if (edit_contact_id == json_data2_id ){
								// вот тут переназначаем значения
								contact_entry.put("name", detail_name);
								if (color_is_set){
									// toHexString gives ARGB hex without '#', for example
									// 0xFF3366CC becomes "ff3366cc"; loading adds the '#' back.
									contact_entry.put("color", Integer.toHexString(currentBackgroundColorForContacts));
								} else {
									contact_entry.put("color", "null");
								}
								contact_entry.put("marker", "0");
								contact_entry.put("position", detail_posit);
								contact_entry.put("phone", detail_phone);
								contact_entry.put("email", detail_email);
								contact_entry.put("id", json_data2_id);
								arr.put(contact_entry);
							} else {
								arr.put(json_data2);
							}	
						} else {
							arr.put(json_data2);
						}
						// Ids of deleted entries are collected too, so a new id never repeats one
						// of them.
						nums.add(json_data2_id);
					}
					if (edit_contact_id == 0) {
						// For example, existing ids 1, 2 and 5 give a new id of 6.
						new_id = Collections.max(nums) + 1; // новый id на единицу больше максимального
					}
				}
				// A new contact is appended after all existing entries.
				if (edit_contact_id == 0) {
					contact_entry.put("name", detail_name);
					if (color_is_set){
						contact_entry.put("color", Integer.toHexString(currentBackgroundColorForContacts));
					} else {
						contact_entry.put("color", "null");
					}
					contact_entry.put("marker", "0");
					contact_entry.put("position", detail_posit);
					contact_entry.put("phone", detail_phone);
					contact_entry.put("email", detail_email);
					contact_entry.put("id", new_id);
					arr.put(contact_entry);
				}
				// When contact_json was parsed, json keeps its other top-level keys and only
				// "contact" is replaced.
				json.put("contact", arr);
        		// This is the method parameter, not the field; the database is written only in
        		// edit mode, through the application's shared AppSQLData.
        		if (intent_edit_client_id > 0){
        			AppSQLData db = MyApplication.getInstance().db;
        			db.open();
        			db.UpdateClientContact(intent_edit_client_id, json.toString());
        			db.close();
        		}
				// The in-memory copy is updated in every mode, which is what keeps add-mode
				// contacts until the client is inserted.
				edit_client_contacts=json.toString();
				
				// Reset so that the next contact dialog starts without a color.
				color_is_set=false;
				currentBackgroundColorForContacts = 0;
				
	       		// In edit mode this reloads the JSON that was just written to the database; in add
	       		// mode it reparses the in-memory copy.
	       		onResume();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() { // задаем отрицательную кнопку
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();		
		}
	});
	AlertDialog alert = builder.create();
	alert.show();
    // getButton returns the buttons only after show(), so the styling must follow it.
    Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
    nbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_button));
    Button nbutton2 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
    nbutton2.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));

}    
    


	/**
	 * Only the client color is kept across recreation; the mode and contacts come again from the
	 * intent and the database.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	savedInstanceState.putInt("CLIENT_COLOR", currentBackgroundColor);
	super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	// The saved color is applied as a tint even when it is 0.
	currentBackgroundColor = savedInstanceState.getInt("CLIENT_COLOR");
	try{
	Drawable shape = getResources().getDrawable(R.drawable.base_white_gray_color); 
	shape.setColorFilter(currentBackgroundColor, PorterDuff.Mode.SCREEN);
	etAddEditClient.setBackgroundDrawable(shape);
	etAddEditClient.setHeight(70);
	}catch(Exception e){
		e.printStackTrace();
	}
	}

	/**
	 * Delete asks for confirmation, sets the matching entry's marker to "1" instead of removing
	 * it, and saves and refreshes the same way as the contact dialog. Rename opens the contact
	 * dialog for the chosen id.
	 */
	public boolean onContextItemSelected(final MenuItem item) {
		long deleted_contact_id;
		if (item.getItemId() == CL_DELETE_CLIENT_CONTACT) {
			// получаем инфу о пункте списка
			AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) item.getMenuInfo();
			// acmi.id is the adapter's item id, which is compared with each entry's JSON "id".
			deleted_contact_id = acmi.id;
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(getResources().getString(R.string.ask_group_delete))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.delete_group),
							new DialogInterface.OnClickListener() { // задаем положительную кнопку	
								public void onClick(DialogInterface dialog, int id) {				
									try {
										// формируем список, помечая удаляемый контакт
										String contacts = edit_client_contacts; 
										JSONArray arr  = new JSONArray();
										JSONObject json  = new JSONObject();
										if (contacts !=null && contacts.length() > 0) {
											json = new JSONObject(contacts);
											JSONArray data = json.getJSONArray("contact");
											int json_data_len = data.length();
											for (int i = 0; i < json_data_len; i++) {
												JSONObject json_data2 = data.getJSONObject(i);
												int json_data2_id = json_data2.getInt("id");
												// Every entry with this id is marked, and all
												// entries stay in the array in their order.
												if (json_data2_id == deleted_contact_id ){
													json_data2.put("marker", "1");
													arr.put(json_data2);
												} else {
													arr.put(json_data2);
												}
											}
										}
										// With empty contacts the result is {"contact":[]}.
										json.put("contact", arr);
					            		if (intent_edit_client_id > 0){
					            			AppSQLData db = MyApplication.getInstance().db;
					            			db.open();
					            			db.UpdateClientContact(intent_edit_client_id, json.toString());
					            			db.close();
					            		}
										edit_client_contacts=json.toString();
					            		onResume();

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							})				
							.setNegativeButton(getResources().getString(R.string.cancel), new	
							DialogInterface.OnClickListener() { // задаем отрицательную кнопку
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();				
								}
							});

            AlertDialog alert = adb.create();
            alert.show();
            Button nbutton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            nbutton.setBackgroundDrawable(getResources().getDrawable(R.drawable.red_button_invert));
            Button nbutton2 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            nbutton2.setBackgroundDrawable(getResources().getDrawable(R.drawable.base_light_gray_color));
			return true;
		} else if (item.getItemId() == CL_RENAME_CLIENT_CONTACT) {
			long contact_id;
			// получаем инфу о пункте списка
			AdapterContextMenuInfo acmi = (AdapterContextMenuInfo) item.getMenuInfo();
			contact_id = acmi.id;
            // The dialog receives the current JSON and the list item's id, so it opens in edit
            // mode.
            onClientContactAddEdit(intent_edit_client_id, edit_client_contacts, contact_id);
			return true;
		}
		// Other items fall through to the default handling.
		return super.onContextItemSelected(item);
	}

}
