// Stand-in for the external game-streaming client's PcView screen (com.limelight). That client
// is not part of this program, so this screen only says so. Written from the project's callers;
// not the client's code.
package com.limelight;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class PcView extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText("外部串流客户端（Moonlight）不包含在本程序中。");
        setContentView(text);
    }
}
