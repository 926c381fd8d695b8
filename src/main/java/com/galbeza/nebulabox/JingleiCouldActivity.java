/*
 * Shows a login form for a remote account, fills it from the "remoteAccount" preferences, and lets
 * the user paste an "account+password" pair from the clipboard. On connect, it checks the fields
 * and saves them back to preferences. It then sends a type-221 login packet through the shared
 * client channel and shows a wait message. The host setup and the client must be initialised
 * before the connect handler can use the client.
 */
package com.galbeza.nebulabox;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.jcodec.common.StringUtils;

/**
 *
 * 类名称：JingleiCouldActivity
 * 类描述：金雷云
 */

public class JingleiCouldActivity extends DispatchBoxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jinglei_could);
        initHostConst("");
        initPalCentreClient();

        EditText txtAccount = (EditText) findViewById(R.id.txtRemoteAccount);
        EditText txtPassword = (EditText) findViewById(R.id.txtRemotePassword);

        // An id of 0 is treated as "nothing saved", so the account field is left blank instead of
        // showing "0".
        SharedPreferences sp = getSharedPreferences("remoteAccount", MODE_PRIVATE);
        long id = sp.getLong("id", 0);
        String password = sp.getString("password", null);
        if (id != 0) {
            txtAccount.setText(String.valueOf(id));
        }
        txtPassword.setText(password);

        findViewById(R.id.btnPasteQuickAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JingleiCouldActivity.this.getWindow().getDecorView().post(new Runnable() {
                    public void run() {
                        String str = ClipBoardUtil.paste(JingleiCouldActivity.this);
                        // The split stops at the first "+", so "123+ab+c" gives account "123" and
                        // password "ab+c"; text with no "+" changes nothing.
                        if (str.contains("+")) {
                            String[] parts = str.split("\\+", 2);
                            txtAccount.setText(parts[0]);
                            txtPassword.setText(parts[1]);
                        }
                    }
                });
            }
        });

        findViewById(R.id.btnConnectRemotePC).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh random UUID is made for every connect attempt and sent after the
                // password.
                String code = UUID.randomUUID().toString();
                long id;
                String password;
                try {
                    // Parsing fails on an empty or non-numeric account, and that failure shows the
                    // same "cannot be empty" toast.
                    id = Long.parseLong(txtAccount.getText().toString());
                    password = txtPassword.getText().toString();
                } catch (Exception e) {
                    Toast.makeText(JingleiCouldActivity.this, "用户名和密码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                if (StringUtils.isEmpty(password)) {
                    Toast.makeText(JingleiCouldActivity.this, "用户名和密码不能为空", Toast.LENGTH_LONG).show();
                    return;
                }
                // commit writes the preferences synchronously, so the values are stored before the
                // packet is sent.
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("id", id);
                editor.putString("password", password);
                editor.commit();

                // Packet layout: a 2-byte code 221, an 8-byte account id, then the UTF-8 text
                // "password#uuid" with no length prefix.
                ByteBuf msg = Unpooled.buffer();
                msg.writeShort(221);//221：金雷登陆
                msg.writeLong(id);//登陆id
                msg.writeCharSequence(password + "#" + code, StandardCharsets.UTF_8);
                client.getChannel().writeAndFlush(msg);
                showPleaseWait("正在连接，请稍等...");
            }
        });
    }
}
