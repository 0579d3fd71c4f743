/*
 * Debug dialog that shows and edits server allocations and a connection-timeout override. An
 * allocation is a host, port and TLS flag for the primary and fallback server of four resource
 * types. On view creation it reads allocations in a task submitted to ElvavoServiceExecutor, then
 * posts a task that fills the fields and unlocks them only when debug allocations are active.
 * Confirm reloads the stored non-debug allocations, overwrites them with the field values, saves
 * them, turns the debug-allocation flag on and offers a restart; Reset reloads the non-debug set,
 * turns the flag off and also offers a restart. The timeout radio group reads and writes a single
 * PrefStore key, separate from the server fields.
 */
package com.elvavo.elvavo.ui.debug;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.elvavo.Log;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.elvavo.R;
import com.elvavo.elvavo.dialog.ElvavoDialogFactory;
import com.elvavo.elvavo.main.MainActivity;
import com.elvavo.elvavo.utils.PrefStore;
import com.elvavo.elvavo.utils.SystemTools;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.utils.ElvavoServiceExecutor;

import java.util.Collection;

public class DebugServerFragment extends ElvavoDebugDialogFragment {

    private static final String logTag = DebugServerFragment.class.getSimpleName();

    /**
     * Reset restores the non-debug allocations, Set only unlocks the fields for editing, and
     * Confirm writes the fields back; pressing Set alone saves nothing.
     */
    private Button resetButton;
    private Button setButton;
    private Button confirmButton;

    /**
     * One TLS box per resource type: it is filled from the MAIN allocation only, but on confirm it
     * is applied to both the MAIN and the FALLBACK allocation of that type.
     */
    private CheckBox imTlsCheckBox;
    private CheckBox sbcTlsCheckBox;
    private CheckBox sbcPushTlsCheckBox;
    private CheckBox fsTlsCheckBox;

    private EditText userSignupRetryTimes;
    private EditText numberValidationRetryTimes;

    /**
     * Each server field holds text in host:port form, which applyServerAddress splits on the
     * colon.
     */
    private EditText imPrimaryServer;
    private EditText imSecondaryServer;

    private EditText sbcPrimaryServer;
    private EditText sbcSecondaryServer;

    private EditText sbcPushPrimaryServer;
    private EditText sbcPushSecondaryServer;

    private EditText fsPrimaryServer;
    private EditText fsSecondaryServer;

    /**
     * The three buttons map to 10000, 30000 and 60000 ms of connection timeout.
     */
    private RadioGroup timeoutRadioGroup;

    private Button userSignupConfirmButton;
    private Button numberValidationConfirmButton;
    private Button timeoutConfirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.debug(logTag, "onCreateView");
        return inflater.inflate(R.layout.debug_server_layout, container);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A window feature must be requested before the dialog's content is set, so the title is
        // dropped here while the dialog is being built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        resetButton = (Button) view.findViewById(R.id.btn_reset);
        setButton = (Button) view.findViewById(R.id.btn_set);
        confirmButton = (Button) view.findViewById(R.id.btn_confirm);

        imTlsCheckBox = (CheckBox) view.findViewById(R.id.im_server_tls_enable);
        sbcTlsCheckBox = (CheckBox) view.findViewById(R.id.sbc_server_tls_enable);
        sbcPushTlsCheckBox = (CheckBox) view.findViewById(R.id.sbc_push_server_tls_enable);
        fsTlsCheckBox = (CheckBox) view.findViewById(R.id.fs_server_tls_enable);

        userSignupRetryTimes = (EditText) view.findViewById(R.id.usersignup_retry_times);
        numberValidationRetryTimes = (EditText) view.findViewById(R.id.numbervalidation_retry_times);

        imPrimaryServer = (EditText) view.findViewById(R.id.im_primary_server);
        imSecondaryServer = (EditText) view.findViewById(R.id.im_secondary_server);
        sbcPrimaryServer = (EditText) view.findViewById(R.id.sbc_primary_server);
        sbcSecondaryServer = (EditText) view.findViewById(R.id.sbc_secondary_server);
        sbcPushPrimaryServer = (EditText) view.findViewById(R.id.sbc_push_primary_server);
        sbcPushSecondaryServer = (EditText) view.findViewById(R.id.sbc_push_secondary_server);
        fsPrimaryServer = (EditText) view.findViewById(R.id.fs_primary_server);
        fsSecondaryServer = (EditText) view.findViewById(R.id.fs_secondary_server);

        timeoutRadioGroup = (RadioGroup) view.findViewById(R.id.timeoutRadioGroup);
        // Reads the stored override, defaulting to 30000 ms when none has been saved; the timeout
        // confirm button writes the same key.
        int timeoutMs = PrefStore.getInt("com.elvavo.sdk.connection.timeout.backdoor", 30000);
        userSignupConfirmButton = (Button) view.findViewById(R.id.userSignupConfirmButton);
        numberValidationConfirmButton = (Button) view.findViewById(R.id.numberValidationConfirmButton);
        timeoutConfirmButton = (Button) view.findViewById(R.id.timeoutConfirmButton);

        // Maps the stored value back to a button: 30000 checks the second and 60000 the third,
        // while any other value, including 10000, takes the default branch and checks the first.
        // For example, a stored 45000 shows as the first button.
        switch (timeoutMs) {
            default:
                timeoutRadioGroup.check(R.id.radioBtnOne);
                break;
            case 30000:
                timeoutRadioGroup.check(R.id.radioBtnTwo);
                break;
            case 60000:
                timeoutRadioGroup.check(R.id.radioBtnThree);
        }

        timeoutConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays -1 when no radio button is checked, and that value is then stored as it
                // is.
                int timeout = -1;

                switch (timeoutRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.radioBtnOne:
                        timeout = 10000;
                        break;
                    case R.id.radioBtnTwo:
                        timeout = 30000;
                        break;
                    case R.id.radioBtnThree:
                        timeout = 60000;
                        break;
                    default:
                }

                try {
                    // Saved at once, after which the same restart prompt as for the server
                    // settings is offered.
                    PrefStore.putInt("com.elvavo.sdk.connection.timeout.backdoor", timeout);

                    promptRestartApp();
                } catch (NumberFormatException e) {
                    Log.error(logTag, e.toString());
                }
            }
        });


        // The persisted debug flag chooses which allocation set to read and whether the fields
        // start editable; no restart prompt is shown on this first load.
        loadServerAllocations(ElvavoDatabase.System.isDebugAllocationEnabled(), false, null);

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset reads the non-debug set, stores the debug flag as off, locks the fields
                // and offers a restart.
                loadServerAllocations(false, true, null);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only unlocks the fields; their values reach storage only when Confirm is
                // pressed.
                setServerFieldsEnabled(true);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyServerSettings();
            }
        });
    }

    /**
     * Does the database work in a task submitted to ElvavoServiceExecutor, then posts a second
     * task that updates the widgets. With _allocations null it reads the set selected by enabled;
     * otherwise it saves the given allocations and displays them. In both cases enabled is
     * persisted as the debug-allocation flag, and restart adds a restart prompt after the fields
     * are updated.
     */
    private void loadServerAllocations(final boolean enabled, final boolean restart, final Collection<MUMSInstanceAllocation> _allocations) {
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Collection<MUMSInstanceAllocation> tempAllocations = null;

                if (_allocations == null) {
                    tempAllocations = ElvavoDatabase.System.loadAllocations(enabled);
                } else {
                    // save _allocations to db
                    ElvavoDatabase.System.saveAllocations(_allocations, true);

                    tempAllocations = _allocations;
                }

                // persist debug flag
                ElvavoDatabase.System.setDebugAllocationEnabled(enabled);

                final Collection<MUMSInstanceAllocation> allocations = tempAllocations;
                ElvavoServiceExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        // onDestroyView nulls imPrimaryServer, so null here means the view was
                        // torn down before this posted task ran and the widgets are skipped; the
                        // restart prompt below still runs.
                        if (imPrimaryServer != null) {
                            setServerFieldsEnabled(enabled);
                            populateServerFields(allocations);
                        }

                        if (restart) {
                            promptRestartApp();
                        }
                    }
                });
            }
        });
    }

    /**
     * Copies each allocation into the field that matches its type and priority, as host:port. For
     * a MAIN allocation, the TLS box is checked when the protocol ends in "s"; FALLBACK
     * allocations leave the box alone. Types other than the four listed are ignored.
     */
    private void populateServerFields(Collection<MUMSInstanceAllocation> allocations) {
        for (MUMSInstanceAllocation aAllocation : allocations) {
            String host = aAllocation.getHost();
            String port = aAllocation.getPort();

            // An empty host or port ends the whole loop, so every allocation after this one also
            // goes undisplayed.
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(port)) {
                break;
            }

            String hostPort = host + ":" + port;

            switch (aAllocation.getType()) {
                case "com.elvavo.resource.im":
                    if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.MAIN) {
                        imTlsCheckBox.setChecked(aAllocation.getProtocol().endsWith("s"));
                        imPrimaryServer.setText(hostPort);
                    } else if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.FALLBACK) {
                        imSecondaryServer.setText(hostPort);
                    }
                    break;
                case "com.elvavo.resource.sbc":
                    if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.MAIN) {
                        sbcTlsCheckBox.setChecked(aAllocation.getProtocol().endsWith("s"));
                        sbcPrimaryServer.setText(hostPort);
                    } else if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.FALLBACK) {
                        sbcSecondaryServer.setText(hostPort);
                    }
                    break;
                case "com.elvavo.resource.sbc.push":
                    if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.MAIN) {
                        sbcPushTlsCheckBox.setChecked(aAllocation.getProtocol().endsWith("s"));
                        sbcPushPrimaryServer.setText(hostPort);
                    } else if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.FALLBACK) {
                        sbcPushSecondaryServer.setText(hostPort);
                    }
                    break;
                case "com.elvavo.resource.fs.processor":
                    if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.MAIN) {
                        fsTlsCheckBox.setChecked(aAllocation.getProtocol().endsWith("s"));
                        fsPrimaryServer.setText(hostPort);
                    } else if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.FALLBACK) {
                        fsSecondaryServer.setText(hostPort);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Locks or unlocks every host field and TLS box together; the timeout controls are not
     * affected.
     */
    private void setServerFieldsEnabled(boolean enabled) {
        imTlsCheckBox.setEnabled(enabled);
        imPrimaryServer.setEnabled(enabled);
        imSecondaryServer.setEnabled(enabled);
        sbcTlsCheckBox.setEnabled(enabled);
        sbcPrimaryServer.setEnabled(enabled);
        sbcSecondaryServer.setEnabled(enabled);
        sbcPushTlsCheckBox.setEnabled(enabled);
        sbcPushPrimaryServer.setEnabled(enabled);
        sbcPushSecondaryServer.setEnabled(enabled);
        fsTlsCheckBox.setEnabled(enabled);
        fsPrimaryServer.setEnabled(enabled);
        fsSecondaryServer.setEnabled(enabled);
    }

    /**
     * Loads the non-debug set in the submitted task. The posted task then copies the current field
     * text into those objects and passes them to loadServerAllocations with enabled true, which
     * saves them, sets the debug flag on and prompts a restart. The widgets are read only inside
     * the posted task.
     */
    private void applyServerSettings() {
        ElvavoServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Collection<MUMSInstanceAllocation> allocations = ElvavoDatabase.System.loadAllocations(false);

                ElvavoServiceExecutor.post(new Runnable() {
                    @Override
                    public void run() {
                        writeFieldsToAllocations(allocations);
                        loadServerAllocations(true, true, allocations);
                    }
                });
            }
        });
    }

    /**
     * Updates each allocation of the four known types from its matching field, and a FALLBACK
     * allocation uses its type's shared TLS box. Allocations of other types or other priorities
     * are left unchanged.
     */
    private void writeFieldsToAllocations(Collection<MUMSInstanceAllocation> allocations) {
        for (MUMSInstanceAllocation aAllocation : allocations) {

            switch (aAllocation.getType()) {
                case "com.elvavo.resource.im":
                    if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.MAIN) {
                        applyServerAddress(aAllocation, imPrimaryServer.getText().toString(), imTlsCheckBox.isChecked());
                    } else if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.FALLBACK) {
                        applyServerAddress(aAllocation, imSecondaryServer.getText().toString(), imTlsCheckBox.isChecked());
                    }
                    break;
                case "com.elvavo.resource.sbc":
                    if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.MAIN) {
                        applyServerAddress(aAllocation, sbcPrimaryServer.getText().toString(), sbcTlsCheckBox.isChecked());
                    } else if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.FALLBACK) {
                        applyServerAddress(aAllocation, sbcSecondaryServer.getText().toString(), sbcTlsCheckBox.isChecked());
                    }
                    break;
                case "com.elvavo.resource.sbc.push":
                    if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.MAIN) {
                        applyServerAddress(aAllocation, sbcPushPrimaryServer.getText().toString(), sbcPushTlsCheckBox.isChecked());
                    } else if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.FALLBACK) {
                        applyServerAddress(aAllocation, sbcPushSecondaryServer.getText().toString(), sbcPushTlsCheckBox.isChecked());
                    }
                    break;
                case "com.elvavo.resource.fs.processor":
                    if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.MAIN) {
                        applyServerAddress(aAllocation, fsPrimaryServer.getText().toString(), fsTlsCheckBox.isChecked());
                    } else if (aAllocation.getPriority() == MUMSInstanceAllocation.Priority.FALLBACK) {
                        applyServerAddress(aAllocation, fsSecondaryServer.getText().toString(), fsTlsCheckBox.isChecked());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Splits the text on ':' and changes the allocation only when there are at least two parts, so
     * text without a colon leaves host, port and protocol untouched. Parts after the second are
     * ignored: "a:1:2" sets host a and port 1. TLS is expressed by a trailing "s" on the protocol:
     * with TLS on, "xyz" becomes "xyzs"; with TLS off, "xyzs" becomes "xyz"; a protocol that
     * already matches is kept.
     */
    private void applyServerAddress(MUMSInstanceAllocation allocation, String hostPort, boolean isTlsEnabled) {
        String[] temp = hostPort.split(":");

        if (temp.length >= 2) {
            allocation.setHost(temp[0]);
            allocation.setPort(temp[1]);

            String protocol = allocation.getProtocol();

            if (protocol.endsWith("s") && !isTlsEnabled) {
                allocation.setProtocol(protocol.substring(0, protocol.length() - 1));
            } else if (!protocol.endsWith("s") && isTlsEnabled) {
                allocation.setProtocol(protocol + "s");
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Nulling imPrimaryServer here is what lets posted tasks still pending in
        // loadServerAllocations skip the widgets.
        super.onDestroyView();

        userSignupRetryTimes = null;
        numberValidationRetryTimes = null;

        imPrimaryServer = null;
        imSecondaryServer = null;
        sbcPrimaryServer = null;
        sbcSecondaryServer = null;
        sbcPushPrimaryServer = null;
        sbcPushSecondaryServer = null;
        fsPrimaryServer = null;
        fsSecondaryServer = null;
    }

    @Override
    protected void onConfirm(int id) {

    }

    /**
     * Shows a Yes/No prompt only when hosted by MainActivity: Yes restarts to the splash screen
     * through SystemTools, and No just closes it. The settings are saved before this is called, so
     * declining keeps them stored.
     */
    private void promptRestartApp() {
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) fragmentActivity;
            AlertDialog.Builder alertDialogBuilder = ElvavoDialogFactory.createAlertDialogBuilder(fragmentActivity);

            // When the factory gives null, no prompt appears and nothing is logged.
            if (alertDialogBuilder != null) {
                alertDialogBuilder
                        .setMessage("Restart app to take effect?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                SystemTools.restartToSplash((Activity) mainActivity);
                            }
                        })
                        .setNegativeButton("No", null);

                alertDialogBuilder.show();
            }
        } else {
            Log.error("This fragment has been released!!!");
        }
    }

}
