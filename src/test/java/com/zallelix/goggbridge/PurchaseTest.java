/*
 * Tests the purchase actions of an app defined from XML and JSON scripts, under Robolectric. Each
 * test checks the alert messages shown, the dictionary "result" key written by the app's
 * purchaseSuccess and purchaseFailure events, and the state column of the local products table.
 * run builds and starts the app, tap clicks one block and collects only the dialogs that the click
 * raised, and state reads the products database directly. The store's billing answer is switched
 * per test through BillingService, and it is set back to unavailable after each test.
 */
package com.zallelix.goggbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.zallelix.goggbridge.managers.DictMgr;
import com.zallelix.goggbridge.managers.ProductMgr;
import com.zallelix.goggbridge.models.other.Product;
import com.zallelix.goggbridge.other.inapppurchase.Consts;
import com.zallelix.goggbridge.services.BillingService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Runs after every test, so a test that switches the store to RESULT_OK leaves later tests
     * with a store that refuses billing, which the refusal tests expect.
     */
    @After
    public void storeUnpaidAgain() {
        BillingService.setStoreResponseForTest(Consts.ResponseCode.RESULT_BILLING_UNAVAILABLE);
    }

    // Stored products outlive a test (the products database stays open), so each test buys its own.

    /**
     * Starts an app that sells the products of data source 500 (table products: pid, state); block
     * 101 + i runs scripts[i] when tapped; the purchase events record themselves in the dictionary.
     */
    private static AppRunner run(String... scripts) throws Exception {
        AppRunner app = define(scripts);
        app.start();
        // Cleared after start, so anything the launch wrote does not count: a test that fires no
        // purchase event reads "" here.
        DictMgr.getInstance().setDictValue("result", "");
        return app;
    }

    /**
     * Builds the app without starting it, so a test can change stored products before launch. For
     * define("A", "B"), block 101 runs script s0 = [A] when tapped and block 102 runs s1 = [B].
     * The app's productId and productState attributes point at columns pid and state of table
     * products in data source 500, which is seeded with gold, silver and bronze, all 'available'.
     */
    private static AppRunner define(String... scripts) throws Exception {
        StringBuilder blocks = new StringBuilder(), refs = new StringBuilder(), json = new StringBuilder();
        for (int i = 0; i < scripts.length; i++) {
            blocks.append("<block type=\"text\" id=\"").append(101 + i).append("\" text=\"B").append(i)
                    .append("\" height=\"40\"><event name=\"tap\" method=\"s").append(i).append("\"/></block>");
            // Each block is placed in the home view's top segment, so it is on screen and can be
            // clicked.
            refs.append("<block id=\"").append(101 + i).append("\"/>");
            // The leading comma is needed because these entries follow the "home" script in the
            // same JSON object.
            json.append(",\"s").append(i).append("\":[").append(scripts[i]).append("]");
        }
        // The "bought" script writes "bought " plus the purchased product ID, so buying silver
        // leaves "bought silver" in result. The "failed" script writes "failed".
        return new AppRunner().define(
                "<app id=\"1\" name=\"X\" version=\"1\" build=\"1\" xv=\"1\" updateNoticePosition=\"0\" hideSettingsMenu=\"true\""
                + " usesPurchase=\"true\" productId=\"500/products/pid\" productState=\"500/products/state\">"
                + "<dataSource id=\"500\" name=\"store\" type=\"local\"><table name=\"products\" puk=\"pid\"><field name=\"pid\"/><field name=\"state\"/></table></dataSource>"
                + blocks
                + "<nav sections=\"1\"><setting instance=\"0\" caption=\"Home\"/></nav>"
                + "<view id=\"1\" name=\"home\"><segment anchor=\"top\">" + refs + "</segment></view>"
                + "<event name=\"launch\" method=\"home\"/>"
                + "<event name=\"purchaseSuccess\" method=\"bought\"/><event name=\"purchaseFailure\" method=\"failed\"/></app>",
                "{\"scripts\":{\"home\":[{\"action\":\"view_change\",\"view\":\"1\"}]" + json
                + ",\"bought\":[{\"action\":\"dict_add\",\"key\":\"result\",\"value\":\"bought [[dict:_purchasedProductID]]\"}]"
                + ",\"failed\":[{\"action\":\"dict_add\",\"key\":\"result\",\"value\":\"failed\"}]}}")
                .database("500", "create table products (pid text, state text)",
                        "insert into products values ('gold', 'available')",
                        "insert into products values ('silver', 'available')", "insert into products values ('bronze', 'available')");
    }

    /**
     * The list of shown dialogs grows across taps, so the count taken before the click lets only
     * the new dialogs through. Their message texts come back in the order they were shown, or as
     * an empty list if no dialog appeared.
     */
    private static List<String> tap(AppRunner app, int block) {
        int before = ShadowAlertDialog.getShownDialogs().size();
        app.top.findViewById(block).performClick();
        app.idle(500);
        List<String> messages = new ArrayList<String>();
        List<Dialog> shown = ShadowAlertDialog.getShownDialogs();
        for (Dialog d : shown.subList(before, shown.size())) {
            // Each new dialog must have a TextView with the platform message id, or this cast or
            // lookup fails.
            messages.add(((TextView) d.findViewById(android.R.id.message)).getText().toString());
        }
        return messages;
    }

    /**
     * Opens the app's 500.db file read-only on a separate connection. The pid must exist in the
     * table, because the first row is read without checking for one.
     */
    private static String state(String pid) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppRunner.HOME, "databases/app/500.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select state from products where pid = ?", new String[]{pid});
        c.moveToFirst();
        String state = c.getString(0);
        c.close();
        db.close();
        return state;
    }

    @Test
    public void purchaseFromAStoreWithoutBillingSaysSoAndFiresPurchaseFailure() throws Exception {
        // Gold is used by the tests that are refused, because a product that is stored as bought
        // stays bought for the later tests.
        AppRunner app = run("{\"action\":\"purchase\",\"product\":\"gold\",\"completion\":\"x\"}");
        List<String> messages = tap(app, 101);
        assertTrue(messages.toString(), messages.contains("The store cannot take purchases on this device."));
        assertEquals("failed", DictMgr.getInstance().getDictValueForKey("result"));
        // Being refused leaves the row as it was.
        assertEquals("available", state("gold"));
    }

    @Test
    public void purchaseRestoreFromAStoreWithoutBillingSaysSo() throws Exception {
        AppRunner app = run("{\"action\":\"purchase_restore\"}");
        // A list's toString wraps its items in brackets, so this asserts that exactly one dialog
        // was shown.
        assertEquals("[The store cannot take purchases on this device.]", tap(app, 101).toString());
    }

    @Test
    public void paidPurchaseMarksTheProductPurchasedAndFiresPurchaseSuccess() throws Exception {
        AppRunner app = run("{\"action\":\"purchase\",\"product\":\"silver\"}");
        // The store is switched only after the launch, so the app started while billing was
        // unavailable. The @After hook switches it back.
        BillingService.setStoreResponseForTest(Consts.ResponseCode.RESULT_OK);
        assertEquals("[Your purchase is being processed.]", tap(app, 101).toString());
        assertEquals("bought silver", DictMgr.getInstance().getDictValueForKey("result"));
        assertEquals("purchased", state("silver"));
        // Only the product that was bought changes.
        assertEquals("available", state("gold"));
        // The purchase is also recorded in the stored Product, which is looked up here by an
        // example holding only its ID.
        assertEquals(Product.ProductState.Purchased, ((Product) new Product("silver", null).getByExample()).getState());
    }

    @Test
    public void launchMarksProductsBoughtEarlierInTheDataSource() throws Exception {
        AppRunner app = define();
        // Bronze is marked as bought in the product store before launch. Starting the app must
        // then copy this into the state column.
        ProductMgr.updateProduct(null, "bronze", Product.ProductState.Purchased);
        app.start();
        assertEquals("purchased", state("bronze"));
        assertEquals("available", state("gold"));
    }

    @Test
    public void otherStoresNeedTheirDetailsOrAreRefused() throws Exception {
        // Blocks 101, 102 and 103 try an unknown store, "tmobile" without parameters, and
        // "TMobile" with only param1.
        AppRunner app = run("{\"action\":\"purchase\",\"product\":\"gold\",\"alternateStore\":\"other\"}",
                "{\"action\":\"purchase\",\"product\":\"gold\",\"alternateStore\":\"tmobile\"}",
                "{\"action\":\"purchase\",\"product\":\"gold\",\"alternateStore\":\"TMobile\",\"param1\":\"p\"}");
        assertEquals("[Purchases are not available from this store.]", tap(app, 101).toString());
        assertEquals("[The purchase details are incomplete.]", tap(app, 102).toString());
        assertEquals("[A phone number is needed for this purchase.]", tap(app, 103).toString());
        // None of the three refusals fires a purchase event, so result keeps the "" that run set.
        assertEquals("", DictMgr.getInstance().getDictValueForKey("result"));
    }
}
