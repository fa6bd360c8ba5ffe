/*
 * Lets a user pick a payment method for one or more orders, then runs the chosen payment. Order
 * data comes from the launching intent, the adapter fetches the list of methods from the server,
 * and each network call runs on a new thread that reports back to the shared handler with an
 * integer message code. Alipay hands off to a web screen, and bank transfer only records the
 * chosen method on the orders. Prepaid balance goes through a password popup, a server password
 * check, a balance check and a purchase call before the method is recorded. The toPay flag lets
 * only one prepaid attempt start at a time, and each failure branch that shows a toast on the main
 * thread sets it back to true.
 */
package com.mirarex.city.mall;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mirarex.city.mall.util.HttpConn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModePayment extends Activity {
    private ListView listview;
    private ImageAdapter adapter;
    private String[] paymentName;
    private String[] paymentGuid;
    private ArrayList<Map<String, String>> PaymentList;
    /**
     * Payment state shared by the click listener, the popup, the handler and the worker threads.
     * payName and payNameGuid hold the method picked last, password holds the text typed in the
     * popup, and money is both the amount shown and the amount compared with the prepaid balance.
     */
    private String PayPW, payName, payNameGuid, password, namelogin, money,
            OrderNumber, PaymentAmount,TradeID;
    /**
     * One HTTP helper used by every worker thread. Each call passes an /api path built by string
     * concatenation, with user-supplied parts URL-encoded first.
     */
    private HttpConn httpget = new HttpConn();
    /**
     * Only its size is read. With one shop, Alipay pays the first order number; with more than
     * one, it pays the combined TradeID.
     */
    private ArrayList<String> shopname = new ArrayList<String>();
    private Dialog pBar;
    /**
     * True while no prepaid attempt is running. The OK button in the popup clears it before
     * starting the password check, so repeated taps cannot start a second chain of requests.
     */
    private Boolean toPay = true;
    /**
     * The orders paid together. The prepaid path reads it when PaymentAmount is present, and bank
     * transfer reads it when OrderNumber is absent.
     */
    private ArrayList<String> OrderNumberList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modepayment);
        inint();
    }

    private void inint() {
        ((LinearLayout) findViewById(R.id.more)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.title)).setText("选择支付方式");
        // PayPW is read once, when the screen is created, and is only tested for being empty. The
        // password itself is checked by the server.
        PayPW = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("PayPW", "");
        namelogin = PreferenceManager.getDefaultSharedPreferences(
                getApplicationContext()).getString("name", "");
        money = getIntent().getStringExtra("payNumber");
        OrderNumber = getIntent().getStringExtra("OrderNumber");
        PaymentAmount = getIntent().getStringExtra("PaymentAmount");
        // These lists replace the empty lists created with the fields. If the intent lacks an
        // extra, getStringArrayListExtra gives null, so the paths that read it assume the caller
        // supplied it.
        OrderNumberList = getIntent().getStringArrayListExtra("OrderNumberList");
        shopname = getIntent().getStringArrayListExtra("shopname");
        TradeID = getIntent().getStringExtra("TradeID");
        ((TextView) findViewById(R.id.textview1)).setText(money);

        ((LinearLayout) findViewById(R.id.back))
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Back goes to the order list for pending payments and finishes this
                        // screen, so returning from that list does not reopen the payment choice.
                        Intent intent = new Intent(new Intent(
                                getApplicationContext(), OrderAll.class));
                        intent.putExtra("type", "1");
                        intent.putExtra("title", "待付款");
                        startActivityForResult(intent, 0);
                        ModePayment.this.finish();
                    }
                });
        listview = (ListView) findViewById(R.id.listview);
        // The adapter constructor starts the download of payment methods. The list shows nothing
        // until message 1 triggers notifyDataSetChanged.
        adapter = new ImageAdapter(ModePayment.this);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                try {
                    // The branch is chosen by the exact PaymentType string of the tapped row. A
                    // type other than the three handled here does nothing when tapped.
                    if (((JSONObject) parent.getItemAtPosition(position)).getString("PaymentType")
                            .equals("Alipay.aspx")) {
                        payNameGuid = ((JSONObject) parent.getItemAtPosition(position)).getString("Guid");
                        payName = ((JSONObject) parent.getItemAtPosition(position)).getString("NAME");
                        // A missing PaymentAmount selects the single-order path keyed by
                        // OrderNumber. The prepaid flow makes the same choice in handler case 8.
                        if (PaymentAmount == null) {
                            Intent intent = new Intent(
                                    getApplicationContext(), WebActivity.class);
                            intent.putExtra("order", OrderNumber);
                            intent.putExtra("flush", "flush");
                            intent.putExtra("type", "1");
                            intent.putExtra("total", money);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(
                                    getApplicationContext(), WebActivity.class);
                            // For example, one shop and list ["A1"] sends order "A1", while two
                            // shops send TradeID instead of any single order number.
                            if(shopname.size() == 1){

                                intent.putExtra("order", OrderNumberList.get(0));
                                intent.putExtra("total", money);
                                intent.putExtra("flush", "flush");
                                intent.putExtra("type", "1");
                            }else{
                                intent.putExtra("order", TradeID);
                                intent.putExtra("flush", "flush");
                                intent.putExtra("type", "1");
                                intent.putExtra("total", money);
                            }
                            startActivity(intent);

                        }
                    } else if (((JSONObject) parent.getItemAtPosition(position))
                            .getString("PaymentType")
                            .equals("PreDeposits.aspx")) {
                        payNameGuid = ((JSONObject) parent.getItemAtPosition(position))
                                .getString("Guid");
                        payName = ((JSONObject) parent.getItemAtPosition(position))
                                .getString("NAME");
                        // The popup is opened from the handler, in case 4, and not directly from
                        // here.
                        Message message = Message.obtain();
                        message.what = 4;
                        handler.sendMessage(message);

                    } else if (((JSONObject) parent.getItemAtPosition(position))
                            .getString("PaymentType")
                            .equals("BankTransfer.aspx")) {
                        payNameGuid = ((JSONObject) parent.getItemAtPosition(position))
                                .getString("Guid");
                        payName = ((JSONObject) parent.getItemAtPosition(position))
                                .getString("NAME");
                        // When there is no single OrderNumber, the chosen method is recorded on
                        // every listed order one after another. Message 11 is posted only after
                        // the last call returns.
                        if (OrderNumber == null) {
                            new Thread() {
                                @Override
                                public void run() {
                                    for (int i = 0; i < OrderNumberList.size(); i++) {

                                        try {
                                            httpget.getArray("/api/order/UpdatePayment/"
                                                    + OrderNumberList.get(i) + "/" + payNameGuid
                                                    + "/" + URLEncoder.encode(payName, "utf-8")
                                                    + "/" + URLEncoder.encode(namelogin, "UTF-8"));
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                    Message msg = new Message();
                                    msg.what = 11;
                                    handler.sendMessage(msg);
                                }
                            }.start();
                            // Returning here stops UpdatePayment(2) from also recording the method
                            // against the null OrderNumber.
                            return;
                        }

                        // UpdatePayment(2) records the method on OrderNumber and ends in case 11,
                        // which opens PayFinished with the offpay extra.
                        UpdatePayment(2);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        });

    }

    /**
     * Shows the prepaid password popup centred over the screen. OK starts the chain 8, then 9 or
     * 7, then 5 or 3, then 10 or 2, which finishes on PayFinished; Cancel only dismisses the
     * popup.
     */
    public void prePayment() {
        final View pop = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.pre_pay, null);
        final PopupWindow window = new PopupWindow(pop,
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // With a background drawable and focus set, the popup can take keyboard input for the
        // password field and is closed by back or by a tap outside it.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setFocusable(true);
        window.showAtLocation((View) findViewById(R.id.modepayment), Gravity.CENTER, 0, 0);
        ((TextView) pop.findViewById(R.id.cancel))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        window.dismiss();
                    }
                });
        ((TextView) pop.findViewById(R.id.ok))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap is ignored while an earlier attempt is still running, that is,
                        // while toPay is false.
                        if (toPay) {
                            password = ((EditText) pop.findViewById(R.id.edit))
                                    .getText().toString();
                            // With no stored payment password, nothing is sent, and the user is
                            // told to set one first.
                            if (!PayPW.equals("")) {
                                toPay = false;
                                new Thread() {
                                    @Override
                                    public void run() {
                                        StringBuffer resultpanduan;
                                        try {
                                            resultpanduan = httpget
                                                    .getArray("/api/checkequalpaypwd/?MemLoginID="
                                                            + URLEncoder.encode(namelogin, "UTF-8")
                                                            + "&PayPwd=" + URLEncoder.encode(password, "UTF-8"));
                                            Message msg = Message.obtain();
                                            // Only the "return" field of the reply is passed on.
                                            // Case 8 treats "200" as a correct password and "404"
                                            // as a wrong one.
                                            msg.obj = new JSONObject(resultpanduan.toString()).getString("return");
                                            msg.what = 8;
                                            handler.sendMessage(msg);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }.start();
                            } else {
                                Toast.makeText(getApplicationContext(), "请设置交易密码",
                                        Toast.LENGTH_SHORT).show();
                                toPay = true;
                            }
                        }

                    }
                });
    }

    /**
     * Adapter over the outer array field. Each row is one payment method object with PaymentType,
     * NAME and Guid keys, and the click listener reads those keys back through getItemAtPosition.
     */
    public class ImageAdapter extends BaseAdapter {
        public ImageAdapter(Context c) {
            new Thread() {

                @Override
                public void run() {
                    try {
                        StringBuffer result = httpget.getArray("/api/payment/");
                        // The field is replaced on the worker thread. Message 1 then makes the
                        // list re-read it on the main thread.
                        array = new JSONObject(result.toString()).getJSONArray("PaymentList");
                        Message msg = Message.obtain();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }

        @Override
        public int getCount() {
            // This is zero before the download finishes, because the field starts as an empty
            // array.
            return array.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // Gives null when the index has no object. The click listener casts and dereferences
            // the result directly.
            JSONObject result = null;
            try {
                result = array.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled. A new view gets a holder stored in its tag, and a reused view
            // takes the holder back from its tag.
            if (convertView == null) {

                convertView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.pay_item, parent, false);
                holder = new ViewHolder();
                holder.imageview1 = (ImageView) convertView
                        .findViewById(R.id.imageview1);

                holder.textview1 = ((TextView) convertView.findViewById(R.id.textview1));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                // The icon is chosen by PaymentType. All three types show the server's NAME as the
                // label.
                if (array.getJSONObject(position).getString("PaymentType")
                        .equals("BankTransfer.aspx")) {
                    holder.imageview1.setBackgroundResource(R.drawable.linepay);
                    holder.textview1.setText(array.getJSONObject(position).getString("NAME"));
                } else if (array.getJSONObject(position).getString("PaymentType")
                        .equals("Alipay.aspx")) {
                    holder.imageview1.setBackgroundResource(R.drawable.zhifu02);
                    holder.textview1.setText(array.getJSONObject(position).getString("NAME"));
                } else if (array.getJSONObject(position).getString("PaymentType")
                        .equals("PreDeposits.aspx")) {
                    holder.imageview1.setBackgroundResource(R.drawable.zhifu01);
                    holder.textview1.setText(array.getJSONObject(position).getString("NAME"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    /**
     * Caches the two child views of a row so findViewById runs only when a row is first inflated.
     */
    static class ViewHolder {
        ImageView imageview1;
        TextView textview1;
    }

    /**
     * Runs on the main thread and joins the steps of each payment flow. 1 refreshes the list, 4
     * opens the popup, 8 handles the password check, 9 and 5 pay a single order, 7 and 3 pay a
     * list of orders, and 6 reports a low balance. 2, 10 and 11 open PayFinished and finish this
     * screen.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:

                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    // The message is created here on the main thread but is sent from the worker
                    // thread once every order has had its method recorded.
                    final Message msg1 = new Message();
                    // The purchase endpoint reports success as either "true" or "1". Anything else
                    // counts as failure.
                    if (msg.obj.equals("true") || msg.obj.equals("1")) {
                        new Thread() {
                            @Override
                            public void run() {
                                // Each order in the list gets the chosen method recorded in turn.
                                // An encoding error on one order is printed and the loop carries
                                // on.
                                for (int i = 0; i < OrderNumberList.size(); i++) {

                                    try {
                                        httpget.getArray("/api/order/UpdatePayment/"
                                                + OrderNumberList.get(i) + "/" + payNameGuid
                                                + "/" + URLEncoder.encode(payName, "utf-8")
                                                + "/" + URLEncoder.encode(namelogin, "UTF-8"));
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                }

                                msg1.what = 2;
                                handler.sendMessage(msg1);
                            }
                        }.start();
                    } else {
                        Toast.makeText(getApplicationContext(), "付款失败",
                                Toast.LENGTH_SHORT).show();
                        toPay = true;
                    }
                    break;
                case 4:
                    // Shown from here so that the PopupWindow is created on the main thread.
                    prePayment();
                    break;
                case 2:
                    // Prepaid payment for a list of orders ends here, after the method was
                    // recorded on each order.
                    Intent intent = new Intent(getApplicationContext(),
                            PayFinished.class);
                    startActivity(intent);
                    ModePayment.this.finish();
                    break;
                case 5:
                    // For a single order, only "1" counts as success, unlike case 3, which also
                    // accepts "true".
                    if (msg.obj.toString().equals("1")) {

                        // UpdatePayment(1) records the method and posts 10, which opens
                        // PayFinished with no extra.
                        UpdatePayment(1);

                    } else {
                        Toast.makeText(getApplicationContext(), "付款失败",
                                Toast.LENGTH_SHORT).show();
                        toPay = true;
                    }

                    break;
                case 6:
                    Toast.makeText(getApplicationContext(), "余额不足",
                            Toast.LENGTH_SHORT).show();
                    toPay = true;
                    break;
                // Buys each listed order with the prepaid balance in turn, sending the same
                // password each time.
                case 7:
                    new Thread() {
                        @Override
                        public void run() {
                            for (int i = 0; i < OrderNumberList.size(); i++) {
                                StringBuffer payresult = null;

                                try {
                                    // Example: for login "li ming", order "A2" and password "p&1",
                                    // the path is
                                    // /api/order/BuyAdvancePayment/li+ming?OrderNumber=A2&PayPwd=p%261.
                                    payresult = httpget.getArray("/api/order/BuyAdvancePayment/"
                                            + URLEncoder.encode(namelogin,
                                            "UTF-8")
                                            + "?OrderNumber="
                                            + OrderNumberList.get(i)
                                            + "&PayPwd=" + URLEncoder.encode(password, "UTF-8"));
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }
                                if (payresult != null) {

                                    try {
                                        String result = new JSONObject(payresult.toString()).getString("RESULT");
                                        // 最后一单或有一单付款失败时交给 handler 判断
                                        if (i == (OrderNumberList.size() - 1) || !(result.equals("true") || result.equals("1"))) {
                                            Message message = Message.obtain();
                                            message.obj = result;
                                            message.what = 3;
                                            handler.sendMessage(message);
                                            break;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Toasts must be shown on the UI thread
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(),
                                                    "支付失败", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }

                        }
                    }.start();
                    break;
                case 8:
                    // A null obj is read as the empty string, so it matches neither "200" nor
                    // "404" here.
                    String words = msg.obj == null ? "" : msg.obj.toString();
                    if ("200".equals(words)) {

                        // After a correct password, the current prepaid balance is fetched again
                        // before any purchase is made.
                        new Thread() {

                            @Override
                            public void run() {
                                StringBuffer result = httpget
                                        .getArray("/api/account/" + namelogin);
                                try {
                                    Double AdvancePayment = new JSONObject(
                                            result.toString())
                                            .getJSONObject("AccoutInfo")
                                            .getDouble("AdvancePayment");
                                    // Example: money "99.50" and AdvancePayment 80.0 give 80.0 <
                                    // 99.5, so message 6 reports a low balance and no order is
                                    // bought.
                                    Double totalPrice = Double
                                            .parseDouble(money);
                                    if (AdvancePayment < totalPrice) {
                                        Message message = Message.obtain();
                                        message.what = 6;
                                        handler.sendMessage(message);
                                    } else {
                                        // 判断什么支付方式
                                        if (PaymentAmount == null) {

                                            // Single-order path: case 9 buys only OrderNumber.
                                            Message message = Message
                                                    .obtain();
                                            message.what = 9;
                                            handler.sendMessage(message);
                                        } else {
                                            // List path: case 7 buys each order in
                                            // OrderNumberList.
                                            Message message = new Message();
                                            message.what = 7;
                                            handler.sendMessage(message);
                                        }

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        }.start();

                    } else if ("404".equals(msg.obj.toString())) {
                        Toast.makeText(getApplicationContext(), "密码错误",
                                Toast.LENGTH_SHORT).show();
                        toPay = true;
                    }
                    break;
                case 9:
                    // 预存款支付
                    new Thread() {
                        // Stays null if building the request fails. The null branch below then
                        // shows the failure toast.
                        StringBuffer payresult;

                        @Override
                        public void run() {
                            try {
                                payresult = httpget.getArray("/api/order/BuyAdvancePayment/"
                                        + URLEncoder.encode(namelogin, "UTF-8")
                                        + "?OrderNumber=" + OrderNumber
                                        + "&PayPwd=" + URLEncoder.encode(password, "UTF-8"));
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            if (payresult != null) {
                                try {
                                    Message message = Message.obtain();
                                    // The RESULT field goes to case 5, which records the method
                                    // only when it is exactly "1".
                                    message.obj = new JSONObject(payresult.toString()).getString("RESULT");
                                    message.what = 5;
                                    handler.sendMessage(message);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Toasts must be shown on the UI thread
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "支付失败",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                        }
                    }.start();
                    break;
                case 10:
                    // Single-order prepaid payment ends here, after UpdatePayment(1).
                    Intent intent1 = new Intent(getApplicationContext(),
                            PayFinished.class);
                    startActivity(intent1);
                    ModePayment.this.finish();
                    break;
                case 11:
                    Intent intent2 = new Intent(getApplicationContext(),
                            PayFinished.class);
                    // The offpay extra marks a finish that only recorded bank transfer as the
                    // method and took no payment.
                    intent2.putExtra("offpay", "offpay");
                    startActivity(intent2);
                    ModePayment.this.finish();
                    break;
            }
        }
    };

    /**
     * Field initializers run in textual order when the activity is constructed, before onCreate.
     * So the adapter always sees an empty array, never null, before the download replaces it.
     */
    private JSONArray array = new JSONArray();

    /**
     * Records the chosen method against OrderNumber alone, on a new thread. pay 1 (prepaid) then
     * posts 10 and any other value posts 11. Both open PayFinished, but only 11 adds the offpay
     * extra.
     */
    public void UpdatePayment(final int pay) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Message msg = new Message();
                try {
                    // The path has the form
                    // /api/order/UpdatePayment/{order}/{guid}/{name}/{login}, with name and login
                    // URL-encoded so spaces and reserved characters stay within their path
                    // segment.
                    httpget.getArray("/api/order/UpdatePayment/" + OrderNumber
                            + "/" + payNameGuid + "/"
                            + URLEncoder.encode(payName, "utf-8") + "/"
                            + URLEncoder.encode(namelogin, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (pay == 1) {
                    msg.what = 10;
                } else {
                    msg.what = 11;
                }
                handler.sendMessage(msg);
            }
        }).start();

    }

    @Override
    public void onBackPressed() {
        // Like the back button in the title bar, this reopens the list of pending-payment orders.
        // super.onBackPressed then finishes this screen.
        Intent intent = new Intent(new Intent(getApplicationContext(),
                OrderAll.class));
        intent.putExtra("type", "1");
        intent.putExtra("title", "待付款");
        startActivityForResult(intent, 0);
        super.onBackPressed();
    }
}
