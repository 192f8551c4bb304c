/*
 * Item-click listener for a phone AutoCompleteTextView. After a suggestion is picked, it reads the
 * field's text, classifies it with validate_cell_company and shows the matching logo on
 * ibCellLogo, or hides the button when nothing matches. Classification works by substring, not by
 * parsing the number.
 */
package by.telsara.minimarket.stuff;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;

import by.telsara.minimarket.R;

public class PhoneEditTextOnItemClickListener implements AdapterView.OnItemClickListener {

    public AutoCompleteTextView et;
    public ImageButton ibCellLogo;

    public PhoneEditTextOnItemClickListener(AutoCompleteTextView et, ImageButton ibCellLogo) {
        this.et=et;
        this.ibCellLogo=ibCellLogo;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // AutoCompleteTextView puts the picked item's text into the field before calling this
        // listener, so the text checked is the chosen suggestion, such as the INTERNATIONAL form
        // that PhoneEditTextWatcher offers.
        switch (validate_cell_company(et.getText().toString())){
            case 0: // unknown operator
                ibCellLogo.setVisibility(View.GONE);
                break;
            case 1: // A1
                ibCellLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.mts));
                ibCellLogo.setVisibility(View.VISIBLE);
                break;
            case 2: // velcom
                ibCellLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.velcom));
                ibCellLogo.setVisibility(View.VISIBLE);
                break;
            case 3: // life
                ibCellLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.life));
                ibCellLogo.setVisibility(View.VISIBLE);
                break;
            case 4: // landline
                ibCellLogo.setImageDrawable(view.getResources().getDrawable(R.drawable.phone));
                ibCellLogo.setVisibility(View.VISIBLE);
                break;
        }

    }

    /**
     * Returns 0 to 4. The arrays are scanned in the order A1, velcom, life, phones, and the first
     * contained prefix wins, so the mobile prefixes are tested before the landline ones; for
     * example, "+375 29 512-34-56" contains "+375 29 5" and gives 1.
     */
    public int validate_cell_company(String phone){
        final String[] A1 = new String[]{"+375 29 2","+375 29 5","+375 29 7","+375 29 8","+375 33"};
        final String[] velcom = new String[]{"+375 29 1","+375 29 3","+375 29 4","+375 29 6","+375 29 9","+375 44 "};
        final String[] life = new String[]{"+375 25 "};
        final String[] phones = new String[]{"+375 163 ","+375 2232 ","+375 1715 ","+375 1643 ","+375 1511 ","+375 2131 ","+375 225 ","+375 2251 ","+375 1777 ","+375 2344 ","+375 2153 ","+375 162 ",
        "+375 2336 ","+375 2231 ","+375 2151 ","+375 2330 ","+375 1771 ","+375 212 ","+375 1512 ","+375 1772 ","+375 1594 ","+375 1646 ","+375 2156 ","+375 2230 ","+375 232 ","+375 2233 ","+375 2139 ","+375 152 ",
        "+375 1522 ","+375 1716 ","+375 2333 ","+375 2157 ","+375 2248 ","+375 1644 ","+375 2137 ","+375 1563 ","+375 2354 ","+375 1641 ","+375 2353 ","+375 2334 ","+375 1775 ","+375 1564 ","+375 1652 ","+375 1645 ","+375 1595 ",
        "+375 2345 ","+375 1631 ","+375 2237 ","+375 1793 ","+375 2244 ","+375 2236 ","+375 1642 ","+375 1719 ","+375 1596 ","+375 2337 ","+375 2245 ","+375 2238 ","+375 2241 ","+375 2234 ","+375 1796 ","+375 2356 ","+375 2132 ","+375 1561 ","+375 2138 ","+375 1774 ","+375 2347 ",
                "+375 1647 ","+375 1794 ","+375 1633 ","+375 1651 ","+375 1713 ","+375 17 ","+375 2152 ","+375 222 ","+375 2351 ","+375 1773 ","+375 1515 ","+375 2240 ","+375 1797 ","+375 2355 ","+375 1797 ","+375 1770 ","+375 1597 ","+375 214 ","+375 2357 ","+375 2161 ","+375 2235 ",
                "+375 1591 ","+375 1593 ","+375 2350 ","+375 165 ","+375 1779 ","+375 214 ","+375 2155 ","+375 1632 ","+375 2340 ","+375 2339 ","+375 2159 ","+375 2342 ","+375 1513 ","+375 2135 ","+375 2246 ","+375 1562 ","+375 1795 ","+375 1776 ","+375 1592 ","+375 1710 ","+375 1792 ","+375 1717 ","+375 1655 ","+375 2136 ","+375 1718 ","+375 2158 ","+375 2346 ","+375 2247 ","+375 2242 ","+375 2133 ","+375 1714 ","+375 2243 ","+375 2332 ","+375 2154 ","+375 2239 ","+375 2130 ","+375 1514 "};
        // contains matches anywhere in the text, and the trailing spaces make whole codes. "+375
        // 17 123-45-67" contains "+375 17 " and gives 4, while "+375 1715 12-345" does not contain
        // "+375 17 " but matches "+375 1715 ". "+375 33" has no trailing space, so any text
        // containing it gives 1.
        for (int i = 0; i < A1.length; i++) {
            if (phone.contains(A1[i])) return 1;
        }
        for (int i = 0; i < velcom.length; i++) {
            if (phone.contains(velcom[i])) return 2;
        }
        for (int i = 0; i < life.length; i++) {
            if (phone.contains(life[i])) return 3;
        }
        for (int i = 0; i < phones.length; i++) {
            if (phone.contains(phones[i])) return 4;
        }
        return 0;
    }
}
