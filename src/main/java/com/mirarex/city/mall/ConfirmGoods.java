package com.mirarex.city.mall;

import android.app.Activity;

public class ConfirmGoods extends Activity {
}
