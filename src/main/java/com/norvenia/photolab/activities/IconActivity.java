package com.norvenia.photolab.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.norvenia.ghongay.R;

/**
 * Base of the screens of one template. Subclasses add their fragments to R.id.content_frame. The
 * title comes from EXTRA_TITLE (a String or a string resource id) and the action bar icon is the
 * preview of the template EXTRA_UID; both are taken again from each new intent. Home finishes.
 */
public class IconActivity extends SherlockFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.icon_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        showTemplate(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showTemplate(intent);
    }

    private void showTemplate(Intent intent) {
        Bundle extras = intent.getExtras();
        Object title = extras == null ? null : extras.get(Intent.EXTRA_TITLE);
        if (title instanceof Integer) {
            setTitle((Integer) title);
        } else if (title instanceof CharSequence) {
            setTitle((CharSequence) title);
        }

        // 0 is the default for a missing extra, so the icon is loaded only for a positive id.
        long templateId = intent.getLongExtra(Intent.EXTRA_UID, 0L);
        if (templateId > 0L) {
            new IconLoadTask(this).execute(templateId);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
