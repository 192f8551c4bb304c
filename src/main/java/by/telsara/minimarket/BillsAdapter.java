/*
 * Feeds an expandable list in which each GroupsExt is a header and its bill list supplies the
 * child rows. The adapter keeps the caller's ArrayList reference, so changes either side makes are
 * visible to both. A group row shows the trimmed name, the total formatted as currency, and a
 * count label. A child row shows its sequence and id, creation date, positions, formatted sum, the
 * client name looked up in the database, and a payment icon. deleteChild and updateSumAndPos are
 * separate steps: removing a bill needs both calls to keep the header in line with its children.
 */
package by.telsara.minimarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

/**
 * Адаптер списка списка заголовка и списка списка содержимого! :)
 */

public class BillsAdapter extends BaseExpandableListAdapter {

    private Context context;
    private ArrayList<GroupsExt> groupsList;  // массив данных списка
    SharedPreferences sPref;
    private String vendor_alias = "";

    private String cur_symb;
    private Currency currency;

    private String[] amountTypes;



    /**
     * Caches the child row's views in the view tag, so recycled rows skip findViewById. The field
     * names do not match what is shown: billName holds sequence and id, goodId the date, billPos
     * the positions, billSum the sum and goodDesc the client name.
     */
    static class ViewHolder {
        public TextView billName;
        public TextView goodId;
        public TextView billPos;
        public TextView billSum;
        public TextView goodDesc;
        public ImageView ivImage;
    }

    static class ViewHolderGroup {
        public TextView groupName;
        public TextView groupPrice;
        public TextView groupAmount;
    }


    // конструктор
    public BillsAdapter(Context context, ArrayList<GroupsExt> ordersList) {
        super();
        this.context = context;
        this.groupsList = ordersList;

        // Reads the amount_type string array once. Currency.getInstance needs a locale with a
        // country, otherwise the constructor throws.
        amountTypes = context.getResources().getStringArray(R.array.amount_type);
        currency = Currency.getInstance(context.getResources().getConfiguration().locale);
        cur_symb = currency.getSymbol();     // Символ Валюты
    }


    /**
     * Only removes the bill at that index. Group totals are unchanged until updateSumAndPos is
     * called, and the list redraws only after the adapter is notified.
     */
    public void deleteChild(int groupPosition, int childPosition) {
        groupsList.get(groupPosition).getBillsList().remove(childPosition);
    }


    /**
     * Обновить информацию о сумме и позициях в заголовке
     * @param groupPosition позиция заголовка
     * @param sum вычитаемая сумма
     * @param position вычитаемое количество
     * @return true - если ещё оставются подсписки (позиции сумма не равна нулю), false - если удалены все подсписки (сумма равна нулю)
     */
    public boolean updateSumAndPos(int groupPosition, long sum, int position) {
        // Subtracts the removed bill's sum and positions from the header. Example: price 500 minus
        // sum 200 leaves 300 and returns true; minus 500 leaves 0 and returns false. The result
        // depends only on the sum, not on the remaining count.
        long groupSum = groupsList.get(groupPosition).getPrice() - sum;
        groupsList.get(groupPosition).setPrice(groupSum);
        groupsList.get(groupPosition).setAmount(groupsList.get(groupPosition).getAmount() - position);

        return groupSum != 0;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupsList.get(groupPosition).getBillsList().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child's index within its group serves as its id.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_bill, null);
            holder = new ViewHolder();
            holder.billName = (TextView) convertView.findViewById(R.id.tvGoodName);
            holder.goodId = (TextView) convertView.findViewById(R.id.tvGoodID);
            holder.billPos = (TextView) convertView.findViewById(R.id.tvGoodAmount);
            holder.billSum = (TextView) convertView.findViewById(R.id.tvGoodPrice);
            holder.goodDesc = (TextView) convertView.findViewById(R.id.tvGoodDesc);
            holder.ivImage = (ImageView) convertView.findViewById(R.id.ivImage);
            convertView.setTag(holder);
        } else {
            // holder уже сохранен
            holder = (ViewHolder) convertView.getTag();
        }

        LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ll);
        // Alternates row backgrounds by child index: even rows white, odd rows a translucent fixed
        // color.
        if (childPosition % 2 == 0) {
            ll.setBackgroundColor(Color.WHITE);
        } else {
            ll.setBackgroundColor(Color.parseColor("#A2FDFDD2"));
        }

        Bills bills = (Bills) getChild(groupPosition, childPosition);
        String seq = String.valueOf(bills.getSequence()).trim();
        String billNumber = "# " + String.valueOf(bills.getId());
        // Label is sequence, a dot, then "# " and the bill id, e.g. "3. # 1024".
        holder.billName.setText(seq + ". " + billNumber);

        // A null date is replaced with empty text, so a recycled row never keeps the previous
        // bill's date.
        if (bills.getCDate() != null) {
            holder.goodId.setText(bills.getCDate());
        } else holder.goodId.setText("");

        String position = String.valueOf(bills.getPosition());
        holder.billPos.setText(position);

        long price = bills.getSum();
        DecimalFormat formatRu = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.getDefault());  // Валюта

        // The stored long sum is handed to Money, and its double amount is formatted with the
        // default locale's currency format.
        Money sum = new Money(price, null);
        double c_amount = sum.getAmount();
        String c_amountCur = formatRu.format(c_amount);
        holder.billSum.setText(c_amountCur);

        String clientName = "";

        long clientID = bills.getClientID();
        // A client id of 0 or less skips the lookup and leaves the name empty. Otherwise the
        // database is opened and closed on every child bind, and if several rows match, the last
        // row's Name wins.
        if (clientID > 0) {
            AppSQLData db = MyApplication.getInstance().db;
            db.open();
            Cursor cClients = db.getClientNameByID(clientID);
            while (cClients.moveToNext()) {
                clientName = cClients.getString(cClients.getColumnIndex("Name"));
            }
            cClients.close();
            db.close();
        }

        if (clientName != null && clientName.length() > 0) {
            holder.goodDesc.setVisibility(View.VISIBLE);
            holder.goodDesc.setText(clientName);
        } else {
            // INVISIBLE rather than GONE, so the row keeps the same height with or without a
            // client.
            holder.goodDesc.setVisibility(View.INVISIBLE);
        }

        int payMethod = bills.getPayMethod();
        int deferment = bills.getDeferment();
        // Any nonzero deferment shows the deferment icon whatever the pay method. With deferment
        // 0, pay method 0 and 1 pick their own icons, and any other value sets no image here.
        if (deferment == 0) {
            if (payMethod == 0) {
                holder.ivImage.setImageResource(R.drawable.cash_on);
            } if (payMethod == 1) {
                holder.ivImage.setImageResource(R.drawable.beznal_on);
            }
        } else {
            holder.ivImage.setImageResource(R.drawable.deferment_on);
        }

        holder.ivImage.setVisibility(View.VISIBLE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupsList.get(groupPosition).getBillsList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupsList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupsList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids come from GroupsExt.getIdFromDB.
        return ((GroupsExt) getGroup(groupPosition)).getIdFromDB();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Для инициализации view
        GroupsExt group = (GroupsExt) getGroup(groupPosition);
        ViewHolderGroup holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_group, null);
            holder = new ViewHolderGroup();
            holder.groupName = (TextView) convertView.findViewById(R.id.tvGroupName);
            holder.groupPrice = (TextView) convertView.findViewById(R.id.tvGroupPrice);
            holder.groupAmount = (TextView) convertView.findViewById(R.id.tvGroupAmount);

            convertView.setTag(holder);
        } else {
            // holder уже сохранен
            holder = (ViewHolderGroup) convertView.getTag();
        }

        // A color string of 6 characters or fewer, such as "A0B0C0", fails the length check and
        // stays 0. Longer strings get a "#" prefix and go to Color.parseColor. An unparsable value
        // is logged and also stays 0, and so does a parsed fully transparent black, which is then
        // treated as no color.
        int groupColor = 0;
        try {
            if (group.getColor() != null && group.getColor().length() > 6) {
                groupColor = Color.parseColor("#" + group.getColor());      // HEX-код цвета
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LinearLayout groupLL = (LinearLayout) convertView.findViewById(R.id.llGr);
        // Even groups fall back to the yellow drawable and odd groups to the green one. When a
        // color is set, both parities use the same base drawable tinted with SCREEN.
        if (groupPosition % 2 == 0) {
           if (groupColor != 0 )  {
              try {
                 Drawable groupDrawable = context.getResources().getDrawable(R.drawable.base_white_gray_color);  // Задаем базовый фон
                 groupDrawable.setColorFilter(groupColor, PorterDuff.Mode.SCREEN);              // и красим его в нужный цвет
                 groupLL.setBackgroundDrawable(groupDrawable);
              }
              catch (Exception e) {
                 e.printStackTrace();
                 groupLL.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.yellow_color));
              }
           } else {
              groupLL.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.yellow_color));
           }
        } else {
           if (groupColor != 0) {
              try {
                    Drawable groupDrawable = context.getResources().getDrawable(R.drawable.base_white_gray_color);  // Задаем базовый фон
                    groupDrawable.setColorFilter(groupColor, PorterDuff.Mode.SCREEN);              // и красим его в нужный цвет
                    groupLL.setBackgroundDrawable(groupDrawable);
              } catch (Exception e) {
                    e.printStackTrace();
                    groupLL.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_color));
              }
           } else {
               groupLL.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.green_color));
           }
        }

        DecimalFormat formatRu = (DecimalFormat) DecimalFormat.getCurrencyInstance(Locale.getDefault());  // Валюта
        // HALF_UP applies only to the group total. Child sums use the format's default rounding.
        formatRu.setRoundingMode(RoundingMode.HALF_UP);

        long price = group.getPrice();
        Money sum = new Money(price, null);
        double c_amount = sum.getAmount();
        String c_amountCur = formatRu.format(c_amount);

        holder.groupName.setText(group.getName().trim());
        holder.groupPrice.setText(c_amountCur);
        // The label is a fixed resource string followed by the group's bill count.
        String amountText = context.getResources().getString(R.string.recovery_sync_server_data_found_2_checks) + " " + String.valueOf(group.getAmount());
        holder.groupAmount.setText(amountText);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Stable ids are declared, with groups taking database ids and children taking their
        // index.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
