/*
 * Robolectric tests cover the delivery-address screens: picking an address for a buy-now order,
 * adding one, editing it, making it the default and deleting one. Helpers open the list and wait
 * for an expected row count, read a row's name, open a row's edit screen, and read or add rows in
 * the server's "addresses" table. A child screen's result is handed back to the list through
 * receiveResult, after which the list reloads from the server.
 */
package com.mirarex.city.mall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

public class AddressTest extends ServerTestBase {

	/** DeliveryAddress as ConfirmOrder, ConfirmOrders and the personal centre open it: no extras. */
	static DeliveryAddress openList(String member, int rows) throws Exception {
		loginAs(member, "x", "x");
		DeliveryAddress da = Robolectric.buildActivity(DeliveryAddress.class,
				new Intent(RuntimeEnvironment.getApplication(), DeliveryAddress.class)).setup().get();
		ListView list = (ListView) da.findViewById(R.id.listview);
		// getChildCount counts the row views laid out, which in these tests equals the number of
		// the member's addresses.
		waitFor(() -> list.getChildCount() == rows);
		return da;
	}

	static String rowName(DeliveryAddress da, int i) {
		return text(((ListView) da.findViewById(R.id.listview)).getChildAt(i), R.id.name);
	}

	static String text(android.view.View v, int id) {
		return ((android.widget.TextView) v.findViewById(id)).getText().toString();
	}

	static DeliveryUpdate edit(DeliveryAddress da, int i) {
		((ListView) da.findViewById(R.id.listview)).getChildAt(i).findViewById(R.id.image).performClick();
		return Robolectric.buildActivity(DeliveryUpdate.class, nextStarted(da)).setup().get();
	}

	static JsonObject address(String member, String name) {
		// The table is read and changed under the server's lock, so a test never touches it while
		// the server is handling a request.
		synchronized (server) {
			for (com.google.gson.JsonElement e : server.table("addresses")) {
				JsonObject a = e.getAsJsonObject();
				if (a.get("MemLoginID").getAsString().equals(member) && a.get("NAME").getAsString().equals(name)) return a;
			}
		}
		return null;
	}

	static void addAddress(String member, String guid, String name, int isDefault) {
		synchronized (server) {
			// The row is built by string concatenation, so the guid, member and name must contain
			// no double quotes. isDefault is written as a bare number, 1 or 0.
			server.table("addresses").add(JsonParser.parseString("{\"Guid\":\"" + guid + "\",\"MemLoginID\":\"" + member
					+ "\",\"NAME\":\"" + name + "\",\"Email\":\"\",\"AddressValue\":\"北京市,北京市,东城区\",\"Address\":\"东长安街1号\","
					+ "\"Mobile\":\"13700137000\",\"Postalcode\":\"\",\"AddressCode\":\"110001001\",\"IsDefault\":" + isDefault + "}"));
		}
	}

	@Test
	public void pickedAddressGoesBackToBuyNowWithItsFee() throws Exception {
		ConfirmOrder co = Robolectric.buildActivity(ConfirmOrder.class,
				CheckoutTest.buyNow("test", "P004", "蓝牙耳机", "199.00", "数码生活馆")).setup().get();
		// The buy-now total of 217.00 is the item's 199.00 plus 18.00 for the default address.
		// After the second address is picked, the total becomes 219.00, a fee of 20.00.
		waitFor(() -> text(co, R.id.total).equals("￥217.00"));
		click(co, R.id.relativeLayout1);
		Intent toList = nextStarted(co);
		DeliveryAddress da = Robolectric.buildActivity(DeliveryAddress.class, toList).setup().get();
		ListView list = (ListView) da.findViewById(R.id.listview);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("[默认] 张三", rowName(da, 0));
		// Clicking a row in this mode returns result code 1. The "address" extra joins the region
		// and the street with no separator.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(1, shadowOf(da).getResultCode());
		Intent picked = shadowOf(da).getResultIntent();
		assertEquals("北京市北京市海淀区中关村大街27号", picked.getStringExtra("address"));

		// The picked Intent is fed back to ConfirmOrder under the request it made, and
		// ConfirmOrder then shows that address's name and phone and recomputes the fee.
		shadowOf(co).receiveResult(toList, 1, picked);
		assertEquals("李小四", text(co, R.id.textView1));
		assertEquals("13800138001", text(co, R.id.textView2));
		waitFor(() -> text(co, R.id.total).equals("￥219.00"));
	}

	@Test
	public void newAddressFormChecksItsFieldsAndSaves() throws Exception {
		DeliveryAddress da = openList("seller1", 0);
		click(da, R.id.delivery_add);
		DeliveryEdit de = Robolectric.buildActivity(DeliveryEdit.class, nextStarted(da)).setup().get();
		// The validation order traced here is: required fields empty, then a mobile number the
		// form rejects, then a malformed e-mail, then a name that is not 2 to 4 Chinese
		// characters. An empty e-mail passes.
		click(de, R.id.save);
		assertEquals("请输入必填信息", lastToast());
		((EditText) de.findViewById(R.id.ename)).setText("王掌柜");
		((EditText) de.findViewById(R.id.emobile)).setText("12345678901");
		((EditText) de.findViewById(R.id.eaddress)).setText("天河路2号#101");
		click(de, R.id.ecity);
		assertEquals(DeliveryProvince.class.getName(), nextStarted(de).getComponent().getClassName());
		// The province screen's answer is given directly through receiveResult, with the code in
		// "id" and the comma-joined region in "name".
		shadowOf(de).receiveResult(new Intent(de, DeliveryProvince.class), 1,
				new Intent().putExtra("id", "440002001").putExtra("name", "广东省,广州市,天河区"));
		click(de, R.id.save);
		assertEquals("请输入正确的手机号", lastToast());
		((EditText) de.findViewById(R.id.emobile)).setText("13600136001");
		((EditText) de.findViewById(R.id.eemail)).setText("seller1@");
		click(de, R.id.save);
		assertEquals("请输入正确的邮箱", lastToast());
		((EditText) de.findViewById(R.id.eemail)).setText("");
		((EditText) de.findViewById(R.id.ename)).setText("Wang");
		click(de, R.id.save);
		assertEquals("收货姓名必须为2-4个字的汉字", lastToast());
		((EditText) de.findViewById(R.id.ename)).setText("王掌柜");
		click(de, R.id.save);
		waitFor(() -> de.isFinishing());
		assertEquals("添加成功", lastToast());
		JsonObject a = address("seller1", "王掌柜");
		assertEquals("440002001", a.get("AddressCode").getAsString());
		assertEquals("天河路2号#101", a.get("Address").getAsString());
		// seller1 had no addresses, so the first one saved becomes the default.
		assertEquals(1, a.get("IsDefault").getAsInt());
		// Passing the edit screen's result code back makes the list reload. The default row is
		// shown first, with the "[默认]" prefix.
		shadowOf(da).receiveResult(new Intent(da, DeliveryEdit.class), shadowOf(de).getResultCode(), null);
		waitFor(() -> ((ListView) da.findViewById(R.id.listview)).getChildCount() == 1);
		assertEquals("[默认] 王掌柜", rowName(da, 0));
	}

	@Test
	public void editSavesAndMakesDefaultAndTheListFollows() throws Exception {
		addAddress("lisi", "addr-lisi-2", "李二", 0);
		DeliveryAddress da = openList("lisi", 2);
		DeliveryUpdate du = edit(da, 1);
		assertEquals("东长安街1号", ((EditText) du.findViewById(R.id.eaddress)).getText().toString());
		((EditText) du.findViewById(R.id.emobile)).setText("1370013700");
		click(du, R.id.save);
		assertEquals("请输入正确的手机号", lastToast());
		((EditText) du.findViewById(R.id.emobile)).setText("13700137000");
		((EditText) du.findViewById(R.id.eaddress)).setText("东长安街2号#B座");
		click(du, R.id.save);
		waitFor(() -> du.isFinishing());
		assertEquals("修改成功", lastToast());
		assertEquals("东长安街2号#B座", address("lisi", "李二").get("Address").getAsString());
		shadowOf(da).receiveResult(new Intent(da, DeliveryUpdate.class), shadowOf(du).getResultCode(), null);
		waitFor(() -> text(((ListView) da.findViewById(R.id.listview)).getChildAt(1), R.id.address).endsWith("2号#B座"));

		DeliveryUpdate du2 = edit(da, 1);
		((EditText) du2.findViewById(R.id.eaddress)).setText("东长安街3号&4号");
		// The moren button saves the pending edit as well as making the row the default. The list
		// then puts that row first and sets its own result code to 2.
		click(du2, R.id.moren);
		waitFor(() -> du2.isFinishing());
		assertEquals(1, address("lisi", "李二").get("IsDefault").getAsInt());
		assertEquals("东长安街3号&4号", address("lisi", "李二").get("Address").getAsString());
		shadowOf(da).receiveResult(new Intent(da, DeliveryUpdate.class), shadowOf(du2).getResultCode(), null);
		waitFor(() -> rowName(da, 0).equals("[默认] 李二"));
		assertEquals(2, shadowOf(da).getResultCode());
	}

	@Test
	public void deleteRemovesAnAddressButNotTheDefault() throws Exception {
		addAddress("wangwu", "addr-wangwu-1", "王五", 1);
		addAddress("wangwu", "addr-wangwu-2", "王小六", 0);
		DeliveryAddress da = openList("wangwu", 2);
		DeliveryUpdate du = edit(da, 0);
		click(du, R.id.delete);
		// The positive button confirms the delete. The default row is refused by the server, while
		// the non-default row is removed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "默认地址不能删除".equals(lastToast()));
		DeliveryUpdate du2 = edit(da, 1);
		click(du2, R.id.delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> du2.isFinishing());
		assertEquals("删除成功", lastToast());
		assertNull(address("wangwu", "王小六"));
		shadowOf(da).receiveResult(new Intent(da, DeliveryUpdate.class), shadowOf(du2).getResultCode(), null);
		waitFor(() -> ((ListView) da.findViewById(R.id.listview)).getChildCount() == 1);
	}
}
