package com.mirarex.city.mall;

import android.app.Activity;

public class NewGoodsActivity2 extends Activity {
}
