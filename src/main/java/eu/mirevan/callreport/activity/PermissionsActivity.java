/*
 * Obtains READ_CONTACTS and then READ_CALL_LOG, one request at a time, and opens MainActivity only
 * when both are granted. startCheck runs from onCreate and again on every tap of the root layout,
 * so a user who dismissed a request can retry. startCheck asks for contacts first and for the call
 * log only after contacts is granted. onRequestPermissionsResult chains a contacts grant into the
 * call-log request; every other result goes to launchMain, which does nothing unless both
 * permissions are held.
 */
package eu.mirevan.callreport.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import eu.mirevan.callreport.R;

/**
 * Ask for permissions READ_CONTACTS and READ_CALL_LOG.
 */
public class PermissionsActivity extends AppCompatActivity {
    private static final String[] PERM_CONTACTS = {
            Manifest.permission.READ_CONTACTS
    };

    private static final String[] PERM_CALL = {
            Manifest.permission.READ_CALL_LOG
    };

    /**
     * Both requests share this code, so onRequestPermissionsResult tells them apart by the first
     * permission name instead.
     */
    private static final int REQUEST = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        RelativeLayout rlSplash = findViewById(R.id.activity_splash);
        rlSplash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCheck();
            }
        });

        startCheck();
    }

    /**
     * Check for READ_CONTACTS and/or READ_CALL_LOG permission
     *
     * @param perm "CONTACTS", "CALL" or any other value for both
     * @return true if the requested permissions are already granted
     */
    private boolean checkPermissions(String perm) {
        boolean permReadContacts = false, permReadCall = false, granted = false;

        if (ActivityCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            permReadContacts = true;
        }

        if (ActivityCompat.checkSelfPermission(
                getApplicationContext(),
                Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            permReadCall = true;
        }

        // "CONTACTS" and "CALL" check a single permission; any other string, such as "ALL", needs
        // both to be granted.
        switch (perm) {
            case "CONTACTS":
                granted = permReadContacts;
                break;
            case "CALL":
                granted = permReadCall;
                break;
            default:
                granted = permReadContacts && permReadCall;
                break;
        }
        return granted;
    }

    @Override

    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty permissions array, which Android delivers when the request was interrupted,
        // goes to launchMain; it stays on this screen unless both permissions are already granted.
        if (permissions.length > 0) {
            if (permissions[0].equals(Manifest.permission.READ_CONTACTS)) {
                // A granted contacts request moves on to asking for the call log. A denied one
                // reaches launchMain, which stays here because not all permissions are held.
                if (checkPermissions("CONTACTS")) {
                    requestCallPermission();
                } else {
                    // launch App
                    launchMain();
                }
            } else {
                launchMain();
            }
        } else {
            launchMain();
        }
    }

    /**
     * Request permissions
     */
    private void requestContactsPermission() {
        ActivityCompat.requestPermissions(this, PERM_CONTACTS, REQUEST);
    }

    private void requestCallPermission() {
        ActivityCompat.requestPermissions(this, PERM_CALL, REQUEST);
    }

    /**
     * finish removes this screen, so Back from MainActivity does not return here.
     */
    private void launchMain(){
        if (checkPermissions("ALL")) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    private void startCheck(){
        // Asks for at most one permission per call, contacts before the call log, because the next
        // request is chained from the result callback.
        if (!checkPermissions("CONTACTS")) {
            requestContactsPermission();
        } else if (!checkPermissions("CALL")) {
            requestCallPermission();
        }

        // Covers the case where both permissions were already granted, so no request is made and
        // MainActivity opens at once.
        if (checkPermissions("ALL")) {
            launchMain();
        }
    }
}
