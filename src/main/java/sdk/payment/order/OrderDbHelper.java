/*
 * Keeps payment orders in a local SQLite table keyed by the cp order id. insertOrder maps a
 * PaymentInfo into one row, queryOrder and queryAllOrders read rows back through parseOrders into
 * OrderInfo objects, and deleteOrder removes a row by the same key. The schema is at version 3:
 * onUpgrade adds columns step by step for older files, and onDowngrade rebuilds the table from
 * scratch.
 */
package sdk.payment.order;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.crashlog.ErrorReporter;
import app.pay.PaymentInfo;

import java.util.ArrayList;
import java.util.List;

import log.Logger;

public class OrderDbHelper extends SQLiteOpenHelper {

	private final static String ORDER_TABLE = "OrderInfo";

    public OrderDbHelper(Context context) {
        // Version 3 must match the schema that onCreate builds and that onUpgrade steps up to.
        super(context, "RenralixSDKPayment.db", null, 3);
    }

    /**
     * Each column is looked up by name and copied only when it exists, so a missing column leaves
     * the field at its Java default. The cursor is closed here, which makes this method the owner
     * of the cursor it is given; an empty result yields an empty list.
     */
    private List<OrderInfo> parseOrders(Cursor cursor) {
        List<OrderInfo> list = new ArrayList<>();
        // 游标是否成功移动到首位
		if (cursor.moveToFirst()) {
			// 判断是否有下一条数据
			do {
				OrderInfo info = new OrderInfo();

				int columnIndex = cursor.getColumnIndex("CP_ORDER_ID"); // 对于有多表查询中，如果有重名的字段，必需指出是那个表的.
				if (columnIndex >= 0) {
					info.cpOrderId = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("GAME_CP_ORDER_ID"); // 索引从0开始计算
				if (columnIndex >= 0) {
					info.gameCpOrderId = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("ORDER_ID");
				if (columnIndex >= 0) {
					info.orderId = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("Currency");
				if (columnIndex >= 0) {
					info.currency = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("ItemId");
				if (columnIndex >= 0) {
					info.itemId = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("ItemName");
				if (columnIndex >= 0) {
					info.itemName = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("Coin");
				if (columnIndex >= 0) {
					info.coin = cursor.getInt(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("PaymentMethod");
				if (columnIndex >= 0) {
					info.paymentMethod = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("Money");
				if (columnIndex >= 0) {
					info.money = cursor.getInt(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("RoleId");
				if (columnIndex >= 0) {
					info.roleId = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("ServiceId");
				if (columnIndex >= 0) {
					info.serviceId = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("Channel");
				if (columnIndex >= 0) {
					info.channel = cursor.getString(columnIndex);
				}
				columnIndex = cursor.getColumnIndex("EXTRA");
				if (columnIndex >= 0) {
					info.extra = cursor.getString(columnIndex);
				}

				list.add(info);
			} while (cursor.moveToNext());
		}
		cursor.close();
        return list;
    }

    public List<OrderInfo> queryOrder(String cpOrderId) {
        SQLiteDatabase db = getReadableDatabase();

        // CP_ORDER_ID is the primary key, so this list holds at most one order.
        Cursor cursor = db.query(ORDER_TABLE, null, "CP_ORDER_ID = ?", new String[]{cpOrderId}, null, null, null);

        return parseOrders(cursor);
    }

    public List<OrderInfo> queryAllOrders() {
        SQLiteDatabase db = getReadableDatabase();

        // No selection, so every stored order comes back, in no guaranteed order.
        Cursor cursor = db.query(ORDER_TABLE, null, null, null, null, null, null);

        return parseOrders(cursor);
    }

    public void insertOrder(PaymentInfo paymentInfo, String orderId) {
        // 往表中添加数据.
        ContentValues values = new ContentValues();
        // Several columns are filled from getters with other names: ItemId holds getDescription(),
        // Coin getProductType(), PaymentMethod getCallbackInfo(), RoleId getNotifyUrl(), ServiceId
        // getOrderNo(), Channel getProductDesc(). parseOrders returns these values under the
        // OrderInfo field named after the column.
        values.put("CP_ORDER_ID", paymentInfo.getCpOrderId());
        values.put("GAME_CP_ORDER_ID", paymentInfo.getProductId());
        values.put("ORDER_ID", orderId);
        // Currency is written as "CNY" on every insert, whatever the payment carried.
        values.put("Currency", "CNY");
        values.put("ItemId", paymentInfo.getDescription());
        values.put("ItemName", paymentInfo.getItemName());
        values.put("Coin", paymentInfo.getProductType());
        values.put("PaymentMethod", paymentInfo.getCallbackInfo());
        values.put("Money", paymentInfo.getMoney());
        values.put("RoleId", paymentInfo.getNotifyUrl());
        values.put("ServiceId", paymentInfo.getOrderNo());
        values.put("Channel", paymentInfo.getProductDesc());
        values.put("EXTRA", paymentInfo.getAttach());

		// A constraint exception raised here is logged and reported with the cp order id. Any
		// other exception is reported and swallowed, so callers get no exception and no result
		// from this method.
		try {
			getWritableDatabase().insert(ORDER_TABLE, null, values);
		} catch (SQLiteConstraintException e) {
			Logger.logUnhandled(e);
			ErrorReporter.reportError("SamplePayment", "OrderDBHelper_insert", "订单重复保存:" + paymentInfo.getCpOrderId());
		} catch (Exception e) {
			ErrorReporter.reportException("SamplePayment", "OrderDBHelper_insert", e);
		}
	}

    public void deleteOrder(String cpOrderId) {
        SQLiteDatabase db = getWritableDatabase();

        // Deleting an id that is not stored changes nothing and raises nothing.
        db.delete(ORDER_TABLE, "CP_ORDER_ID = ?", new String[]{cpOrderId});
    }

    /**
     * 当数据库首次创建时执行该方法，一般将创建表等初始化操作放在该方法中执行.
     * 重写onCreate方法，调用execSQL方法创建表
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table " + ORDER_TABLE + " (CP_ORDER_ID text primary key, GAME_CP_ORDER_ID text, ORDER_ID text," +
		           " Currency text, ItemId text, ItemName text, Coin integer, PaymentMethod text, Money integer, RoleId text," +
		           " ServiceId text, Channel text, EXTRA text)");
    }

    /**
     * 当打开数据库时传入的版本号高于当前的版本号时会调用该方法
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // The steps add up: a version 1 file gets GAME_CP_ORDER_ID and then the three version 3
	    // columns. Rows that already exist get null in the new columns, except Coin, which gets 0.
	    if(oldVersion < 2){
		    db.execSQL("alter table " + ORDER_TABLE + " add column GAME_CP_ORDER_ID text");
	    }
	    if (oldVersion < 3) {
		    db.execSQL("alter table " + ORDER_TABLE + " add column ItemName text");
		    db.execSQL("alter table " + ORDER_TABLE + " add column Coin integer default 0");
		    db.execSQL("alter table " + ORDER_TABLE + " add column PaymentMethod text");
	    }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    // All stored orders are lost, and the table comes back empty with the current schema.
	    db.execSQL("drop table if exists " + ORDER_TABLE);
	    onCreate(db);
    }

    public static class OrderInfo {
	    public String cpOrderId;
	    public String gameCpOrderId;
	    public String orderId;
	    public String currency;
	    public String itemId;
	    public String itemName;
	    public int coin;
	    public String paymentMethod;
	    public int money;
	    public String roleId;
	    public String serviceId;

	    /**
	     * 渠道自己的标记
	     */
	    public String channel;
	    public String extra;
	}
}
