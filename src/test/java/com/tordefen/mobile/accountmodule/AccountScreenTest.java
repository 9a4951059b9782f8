package com.tordefen.mobile.accountmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.svr.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

    @Test
    public void showsOwnerAndContractsAndReloadsThem() throws Exception {
        AppTestSupport.startBackend();
        AppTestSupport.logIn("user", "Passw0rd!");
        AccountActivity a = (AccountActivity) Screens.openFromMenu("AccountModule", 0);

        assertEquals("Anna Rossi", ((TextView) a.findViewById(R.id.account_name)).getText().toString());
        LinearLayout list = a.findViewById(R.id.car_list_container);
        Screens.waitFor(() -> list.getChildCount() == 2);
        CarListItem golf = (CarListItem) list.getChildAt(1);
        assertEquals("Volkswagen Golf Grey", ((TextView) golf.findViewById(R.id.car_name)).getText().toString());
        assertEquals("MI 456 AR", ((TextView) golf.findViewById(R.id.plate_number)).getText().toString());
        LinearLayout info = golf.findViewById(R.id.contract_info_container);
        assertEquals(4, info.getChildCount());
        assertEquals("OBD", ((TextView) info.getChildAt(1).findViewById(R.id.info_item_value)).getText().toString());

        Contract before = CobraServerLibrary.getInstance().getUser().getContract(0);
        a.findViewById(com.tordefen.mobile.appframework.R.id.reload).performClick();
        Screens.waitFor(() -> CobraServerLibrary.getInstance().getUser().getContract(0) != before
                && list.getChildCount() == 2);
        assertNotSame(before, CobraServerLibrary.getInstance().getUser().getContract(0));
    }
}
