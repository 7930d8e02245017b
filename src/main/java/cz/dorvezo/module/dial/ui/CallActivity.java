/*
 * Keeps an ordered list of call ids (mCallIds) and one selected id (mSelectedCallId) that the row
 * adapter, the action buttons and every click handler read. refresh() rebuilds the list from the
 * engine's call groups and repairs the selection; updateActions() then shows and checks the
 * buttons for the selected call's state. The engine listeners are registered in onResume and
 * cleared in onPause, so callbacks arrive only while the screen is in front, and each callback
 * either re-renders the rows, refreshes directly or posts a refresh on the main-thread handler.
 * While resumed, a repeating one-second tick re-renders the rows so the talk time keeps moving.
 */
package cz.dorvezo.module.dial.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The call screen: every call of the engine's call groups with its remote party, state, account
 * and in-call balance, and the actions for the selected call (a tap on a row selects it; a new
 * incoming call is selected by itself): answer, reject or forward an incoming call; hang up,
 * mute, hold, speaker, the DTMF keypad and transfer for a call in progress. Opened with the
 * extras accountId and callId; it closes when no call is left.
 */
public class CallActivity extends SoftphoneActivity implements
        Softphone.CallStateListener,
        Softphone.CallHoldListener,
        Softphone.CallTransferListener,
        Softphone.AudioRouteListener,
        Softphone.MediaStatusListener,
        Softphone.CallRateListener,
        Softphone.BalanceListener,
        RateCache.RateQueryCallback {

    /**
     * The smallest height the bottom action area has had, shared by every call screen; negative
     * until the first layout sets it (AccountManagement.ChangeLayoutListenerStatic).
     */
    public static int sMinBottomLayoutHeight = -1;

    /**
     * Rows format the talk time with DateUtils.formatElapsedTime, which counts whole seconds, so
     * one tick per second is often enough for the display to advance.
     */
    private static final long DURATION_TICK_MS = 1000;

    /**
     * Created while the activity is constructed on the main thread, so both runnables posted here
     * run on the UI thread and may touch views.
     */
    private final Handler mHandler = new Handler();
    /**
     * Handed to getInCallBalance on every row bind, so the balance lookups of all rows share one
     * cache.
     */
    private final RateCache mRateCache = new RateCache();
    /**
     * Rebuilt by refresh() in group order; adapter positions and list-click positions index
     * straight into it, so it must only change together with a notifyDataSetChanged.
     */
    private final List<String> mCallIds = new ArrayList<String>();
    /** The contact name of each number shown, looked up once. */
    private final Map<String, String> mContactNames = new HashMap<String, String>();

    private CallListAdapter mAdapter;
    /**
     * May be null, or name a call that has since gone; refresh() replaces it in both cases, and
     * the button handlers check for null before acting.
     */
    private String mSelectedCallId;

    private View mAnswer;
    private View mReject;
    private View mForward;
    private View mHangup;
    private View mTransfer;
    private ToggleButton mMute;
    private ToggleButton mHold;
    private ToggleButton mSpeaker;
    private ToggleButton mKeypad;
    private View mFunctions;
    private View mKeypadLayout;
    private TextView mDtmfText;

    /**
     * One shared instance, so onPause can cancel a refresh that is still queued with
     * removeCallbacks.
     */
    private final Runnable mRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
        }
    };

    /**
     * Reposts itself after each run, so it keeps ticking until onPause removes it; onResume starts
     * it again.
     */
    private final Runnable mDurationTick = new Runnable() {
        @Override
        public void run() {
            mAdapter.notifyDataSetChanged();
            mHandler.postDelayed(this, DURATION_TICK_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_workspace);
        Settings.accountManagement.fixBusinessLayout(this);

        ListView list = (ListView) findViewById(R.id.list);
        mAdapter = new CallListAdapter();
        list.setAdapter(mAdapter);
        // The position indexes mCallIds, the same list getCount and getItem use, so the clicked
        // row and the selected id always match.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedCallId = mCallIds.get(position);
                mAdapter.notifyDataSetChanged();
                updateActions();
            }
        });

        mAnswer = findViewById(R.id.answer);
        mReject = findViewById(R.id.reject);
        mForward = findViewById(R.id.forward);
        mHangup = findViewById(R.id.hangup);
        mTransfer = findViewById(R.id.transfer);
        mMute = (ToggleButton) findViewById(R.id.mute);
        mHold = (ToggleButton) findViewById(R.id.hold);
        mSpeaker = (ToggleButton) findViewById(R.id.speaker);
        mKeypad = (ToggleButton) findViewById(R.id.keypad);
        mFunctions = findViewById(R.id.workspace_functions);
        mKeypadLayout = findViewById(R.id.workspace_keypad);
        mDtmfText = (TextView) findViewById(R.id.call_item_dtmf_text);

        mAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer();
            }
        });
        mReject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list is not refreshed here; the state change the engine reports afterwards
                // posts the refresh.
                if (mSelectedCallId != null)
                    Instance.Calls.rejectIncomingCall(mSelectedCallId);
            }
        });
        mForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedCallId != null) {
                    // The forward target is then dialed in the main tabs; showDialer only brings
                    // them forward.
                    Instance.Calls.startForward(mSelectedCallId);
                    showDialer();
                }
            }
        });
        mHangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });
        mTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedCallId != null) {
                    Instance.Calls.startTransfer(mSelectedCallId);
                    showDialer();
                }
            }
        });
        mMute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute is read and set on the audio engine as a whole, not on the selected call.
                Instance.Audio.setMute(!Instance.Audio.isMuted());
                updateActions();
            }
        });
        mHold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles only the local hold flag; a hold placed by the remote side does not
                // change what the button does.
                if (mSelectedCallId != null)
                    Instance.Calls.setHold(mSelectedCallId, !Instance.Calls.getHoldStates(mSelectedCallId).local);
                updateActions();
            }
        });
        mSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any route other than Speaker switches to Speaker, and leaving Speaker always
                // goes to Receiver.
                boolean speaker = Instance.Audio.getCallAudioRoute() == AudioRoute.Speaker;
                Instance.Audio.setCallAudioRoute(speaker ? AudioRoute.Receiver : AudioRoute.Speaker);
                updateActions();
            }
        });
        mKeypad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keypad's own visibility decides the toggle, not the button's checked state.
                showKeypad(mKeypadLayout.getVisibility() != View.VISIBLE);
            }
        });

        // Must run after mKeypadLayout is found, because the key buttons are looked up inside it.
        setupKeypad();

        // Only a first choice: the refresh in onResume keeps it only if that call exists,
        // otherwise pickCall decides.
        mSelectedCallId = getIntent().getStringExtra("callId");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // An intent without callId keeps the current selection; the refresh still reads the calls
        // again.
        String callId = intent.getStringExtra("callId");
        if (callId != null)
            mSelectedCallId = callId;
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listeners are set before refresh(), so a change that happens after the list is read
        // still triggers its own update, while refresh() catches up on what changed while paused.
        Softphone.setCallStateListener(this);
        Softphone.setCallHoldListener(this);
        Softphone.setCallTransferListener(this);
        Softphone.setAudioRouteListener(this);
        Softphone.setMediaStatusListener(this);
        Softphone.setCallRateListener(this);
        Softphone.setBalanceListener(this);

        refresh();
        mHandler.postDelayed(mDurationTick, DURATION_TICK_MS);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause so no engine callback reaches the screen while it is
        // paused.
        Softphone.setCallStateListener(null);
        Softphone.setCallHoldListener(null);
        Softphone.setCallTransferListener(null);
        Softphone.setAudioRouteListener(null);
        Softphone.setMediaStatusListener(null);
        Softphone.setCallRateListener(null);
        Softphone.setBalanceListener(null);

        mHandler.removeCallbacks(mDurationTick);
        mHandler.removeCallbacks(mRefreshRunnable);
        // A key held down when the screen pauses never gets its ACTION_UP, so the tone is stopped
        // here.
        Instance.Audio.dtmfOff();

        super.onPause();
    }

    @Override
    public String getName() {
        return "Call";
    }

    /**
     * Reads the calls of every group again; with none left the screen closes. The selected call
     * stays selected while it is there; otherwise an incoming call, then a call in progress that
     * is not on hold, then the first call is selected.
     */
    private void refresh() {
        // Cleared first, so a call that has ended disappears from the rows as soon as the list is
        // read again.
        mCallIds.clear();
        int groupCount = Instance.Calls.getGroupCount();
        for (int g = 0; g < groupCount; ++g) {
            String group = Instance.Calls.getGroup(g);
            int groupSize = Instance.Calls.getGroupSize(group);
            for (int i = 0; i < groupSize; ++i)
                mCallIds.add(Instance.Calls.getCallFromGroup(group, i));
        }

        // No row is rendered once the screen closes, so the empty list is not passed on to the
        // adapter.
        if (mCallIds.isEmpty()) {
            finish();
            return;
        }

        // pickCall only runs when the old choice is missing, so a selection made by a tap survives
        // every refresh while its call lasts.
        if (mSelectedCallId == null || !mCallIds.contains(mSelectedCallId))
            mSelectedCallId = pickCall();

        mAdapter.notifyDataSetChanged();
        updateActions();
    }

    /**
     * Example: A established and on hold, B established, C incoming gives C; without C it gives B;
     * with only A it falls back to A, the first id.
     */
    private String pickCall() {
        for (String id : mCallIds) {
            if (Instance.Calls.getCallState(id) == Call.State.Incoming)
                return id;
        }
        for (String id : mCallIds) {
            if (Instance.Calls.getCallState(id) == Call.State.Established && !Instance.Calls.getHoldStates(id).local)
                return id;
        }
        return mCallIds.get(0);
    }

    /**
     * Shows the actions that fit the selected call's state.
     */
    private void updateActions() {
        // With no selection the state counts as Terminated, which leaves only the hang-up button
        // visible.
        Call.State state = mSelectedCallId == null ? Call.State.Terminated : Instance.Calls.getCallState(mSelectedCallId);
        boolean incoming = state == Call.State.Incoming;
        boolean established = state == Call.State.Established;
        // Trying and Ringing are the states of a call still being placed; they get mute and
        // speaker but not hold or keypad.
        boolean outgoing = state == Call.State.Trying || state == Call.State.Ringing;

        mAnswer.setVisibility(incoming ? View.VISIBLE : View.GONE);
        mReject.setVisibility(incoming ? View.VISIBLE : View.GONE);
        // Forward needs both an incoming call and the adhocForwarding setting.
        mForward.setVisibility(incoming && SoftphoneApplication.sAppContext.adhocForwarding.get() ? View.VISIBLE : View.GONE);
        // Hang-up also stays for Busy and other finished states, where hangUp() closes the call
        // instead of ending it.
        mHangup.setVisibility(incoming ? View.GONE : View.VISIBLE);
        mTransfer.setVisibility(established && Settings.useTransfer ? View.VISIBLE : View.GONE);

        mMute.setVisibility(established || outgoing ? View.VISIBLE : View.GONE);
        mSpeaker.setVisibility(established || outgoing ? View.VISIBLE : View.GONE);
        mHold.setVisibility(established ? View.VISIBLE : View.GONE);
        mKeypad.setVisibility(established ? View.VISIBLE : View.GONE);
        // The keypad only sends tones to a call in progress, so it is closed when the selected
        // call leaves Established.
        if (!established && mKeypadLayout.getVisibility() == View.VISIBLE)
            showKeypad(false);

        mMute.setChecked(Instance.Audio.isMuted());
        mSpeaker.setChecked(Instance.Audio.getCallAudioRoute() == AudioRoute.Speaker);
        // The established check comes first, so getHoldStates is never called with a null
        // selection.
        mHold.setChecked(established && Instance.Calls.getHoldStates(mSelectedCallId).local);
        mKeypad.setChecked(mKeypadLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Answers the selected incoming call; the calls in progress are put on hold first.
     */
    private void answer() {
        if (mSelectedCallId == null)
            return;
        // Only established calls of the current list are held; calls still ringing out are left as
        // they are.
        for (String id : mCallIds) {
            if (!id.equals(mSelectedCallId) && Instance.Calls.getCallState(id) == Call.State.Established)
                Instance.Calls.setHold(id, true);
        }
        Instance.Calls.answerIncomingCall(mSelectedCallId);
    }

    /**
     * Ends the selected call; a call already over (busy) is closed. With
     * Settings.unholdFirstOtherCallAfterHangup the first other call on hold is resumed.
     */
    private void hangUp() {
        if (mSelectedCallId == null)
            return;
        String id = mSelectedCallId;
        // A call that is already over cannot be hung up, only closed, which removes it from its
        // group.
        if (Instance.Calls.getCallState(id).isTerminal())
            Instance.Calls.close(id);
        else
            Instance.Calls.hangUp(id);

        // The first match in list order is resumed, and only when it is established and held
        // locally.
        if (Settings.unholdFirstOtherCallAfterHangup) {
            for (String other : mCallIds) {
                if (!other.equals(id) && Instance.Calls.getCallState(other) == Call.State.Established
                        && Instance.Calls.getHoldStates(other).local) {
                    Instance.Calls.setHold(other, false);
                    break;
                }
            }
        }
        // Posted rather than run now, so the list is read after the calls above have been handled.
        mHandler.post(mRefreshRunnable);
    }

    /**
     * Brings the main tabs forward, where the number to transfer or forward to is dialed; their
     * back-to-call bar returns here.
     */
    private void showDialer() {
        Intent intent = new Intent(this, Settings.getMainTabActivity());
        // Brings the running main tabs forward instead of starting a second copy on top of this
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void showKeypad(boolean show) {
        mKeypadLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        mFunctions.setVisibility(show ? View.GONE : View.VISIBLE);
        mKeypad.setChecked(show);
        // The account area is collapsed while the keypad shows and expanded again when the
        // function buttons return.
        Settings.accountManagement.setExpanded(this, !show);
    }

    /**
     * A key of the keypad sends its digit to the calls in progress while it is pressed.
     */
    private void setupKeypad() {
        // Parallel to keys below: index i pairs a button with its character, so both arrays must
        // keep the same length and order.
        final int[] ids = {
                R.id.dial_button_0, R.id.dial_button_1, R.id.dial_button_2, R.id.dial_button_3,
                R.id.dial_button_4, R.id.dial_button_5, R.id.dial_button_6, R.id.dial_button_7,
                R.id.dial_button_8, R.id.dial_button_9, R.id.dial_button_asta, R.id.dial_button_hash
        };
        final char[] keys = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '*', '#' };

        for (int i = 0; i < ids.length; i++) {
            final char key = keys[i];
            View button = mKeypadLayout.findViewById(ids[i]);
            // The key's own click sound is turned off so that only the DTMF tone is heard.
            button.setSoundEffectsEnabled(false);
            button.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        Instance.Audio.dtmfOn((byte) key, true);
                        // Each press appends its digit, so the field shows every digit sent since
                        // the screen was created.
                        mDtmfText.append(String.valueOf(key));
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        Instance.Audio.dtmfOff();
                    }
                    // Returning false leaves the touch to the button too, so it still shows its
                    // pressed state.
                    return false;
                }
            });
        }
    }

    @Override
    public void onCallStateChanged(String call, Call.State state) {
        // A new incoming call takes the selection at once; the posted refresh then shows its
        // answer and reject buttons.
        if (state == Call.State.Incoming)
            mSelectedCallId = call;
        // Softphone closes a finished call after telling the listener, so the list is read again
        // once that is done.
        mHandler.post(mRefreshRunnable);
    }

    @Override
    public void onCallHoldChanged(String id, Call.HoldStates states) {
        // Runs at once rather than posted, since the call list itself does not change on a hold
        // change.
        refresh();
    }

    /**
     * The other party asks to call someone else instead: accepting places that call (and ends
     * this one), declining keeps the call as it is.
     */
    @Override
    public void onCallTransferChanged(final String call) {
        Callee callee = Instance.Calls.getCallee(call);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.transfer)
                .setMessage(callee == null ? "" : callee.humanReadable())
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Gives the new call's id, or null; only a real id moves the selection,
                        // and the refresh drops this call once it is gone.
                        String newCall = Instance.Calls.acceptOfferedTransfer(call);
                        if (newCall != null)
                            mSelectedCallId = newCall;
                        mHandler.post(mRefreshRunnable);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Instance.Calls.rejectOfferedTransfer(call);
                    }
                })
                .create();
        dialog.show();
        TextUtil.updateTextSizeButton(dialog);
    }

    @Override
    public void onAudioRouteChanged(AudioRoute route) {
        updateActions();
    }

    @Override
    public void onMediaStatusChanged(String call) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCallRate(String call) {
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBalance(String id) {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Terminated and any state not listed here fall to the terminated label.
     */
    private static int stateLabel(Call.State state) {
        switch (state) {
            case Trying:
                return R.string.call_state_trying;
            case Ringing:
                return R.string.call_state_ringing;
            case Incoming:
                return R.string.call_state_incoming;
            case Established:
                return R.string.call_state_established;
            case Busy:
                return R.string.call_state_busy;
            case IncomingMissed:
                return R.string.call_state_missed;
            default:
                return R.string.call_state_terminated;
        }
    }

    /**
     * One row per call: the contact's name (or the number), the state with hold and talk time,
     * the account and the in-call balance.
     */
    private class CallListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCallIds.size();
        }

        @Override
        public Object getItem(int position) {
            return mCallIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions and change whenever calls are added or removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is filled completely below, including its background, so nothing from
            // its earlier call remains.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(CallActivity.this).inflate(R.layout.call_item, parent, false);

            String id = mCallIds.get(position);
            Call.State state = Instance.Calls.getCallState(id);
            Callee callee = Instance.Calls.getCallee(id);
            String number = callee == null ? "" : callee.humanReadable();
            // containsKey also caches a null result, so a number with no contact is looked up only
            // once, not on every one-second tick.
            if (!mContactNames.containsKey(number))
                mContactNames.put(number, SMSUtil.getContactName(CallActivity.this, number));
            String name = mContactNames.get(number);

            ((TextView) view.findViewById(R.id.call_item_name)).setText(name == null ? number : name + " (" + number + ")");

            StringBuilder stateText = new StringBuilder(getString(stateLabel(state)));
            Call.HoldStates hold = Instance.Calls.getHoldStates(id);
            // Local hold wins: a call held on both sides shows only the local hold text.
            if (hold.local)
                stateText.append(" - ").append(getString(R.string.on_hold));
            else if (hold.remote)
                stateText.append(" - ").append(getString(R.string.placed_on_hold));
            ((TextView) view.findViewById(R.id.call_item_state)).setText(stateText);

            ((TextView) view.findViewById(R.id.call_item_duration)).setText(state == Call.State.Established
                    ? DateUtils.formatElapsedTime(Instance.Calls.getDuration(id)) : "");

            String accountId = Instance.Calls.getAccount(id);
            XML account = Instance.Registration.findAccount(accountId);
            String title = account == null ? null : account.getChildValue("title");
            ((TextView) view.findViewById(R.id.call_item_account)).setText(title == null ? "" : title);

            // Without an account id no balance is asked for and the field is cleared.
            String balance = accountId == null ? null
                    : Settings.accountManagement.getInCallBalance(accountId, number, CallActivity.this, mRateCache);
            ((TextView) view.findViewById(R.id.call_item_balance)).setText(balance == null ? "" : balance);

            // The selected call's row gets a tinted background, every other row a transparent one.
            view.setBackgroundColor(id.equals(mSelectedCallId) ? 0x3333B5E5 : Color.TRANSPARENT);
            return view;
        }
    }
}
