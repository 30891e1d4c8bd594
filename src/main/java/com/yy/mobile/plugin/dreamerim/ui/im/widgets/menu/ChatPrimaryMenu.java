/*
 * Builds the chat input bar from a layout: a text field, a send button, emoji and "more"
 * checkboxes, voice and keyboard switch buttons, and a hold-to-speak button. Every user action is
 * passed to the listener held by ChatPrimaryMenuBase. The view itself only swaps visibility
 * between text mode and voice mode. Typing swaps the more checkbox for the send button, and the
 * base's rich-text feature list is applied to the text after each change. Sending reads the text,
 * clears the field, then hands the text to the listener. textOnlyMode keeps the voice switch
 * hidden.
 */
package com.yy.mobile.plugin.dreamerim.ui.im.widgets.menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.yy.mobile.plugin.dreamerim.R;
import com.yy.mobile.plugin.dreamerim.ui.im.widgets.richtext.RichTextManager;
import com.yy.mobile.util.log.Logger;

public class ChatPrimaryMenu extends ChatPrimaryMenuBase implements View.OnClickListener {

	/**
	 * chat edit text
	 */
	private android.widget.EditText messageInput;
	/**
	 * primary menu
	 */
	private CheckBox emojiCheckBox;
	private CheckBox moreCheckBox;
	private View sendButton;
	/**
	 * text input container and input mode switch buttons
	 */
	private FrameLayout editTextLayout;
	private View keyboardModeButton;
	private View voiceModeButton;
	/**
	 * voice mode views
	 */
	private View pressToSpeakButton;
	private TextView speakTextView;

	/**
	 * Set by the ACTION_DOWN of a KEYCODE_UNKNOWN key event and cleared by its ACTION_UP.
	 * onEditorAction treats an Enter key as send only while this is true.
	 */
	private boolean enterKeyPressed = false;
	/** 文本入口*/
	private boolean textOnlyMode = false;

	public ChatPrimaryMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The base constructor has already run, so activity and inputMethodManager are set before
		// any view is wired.
		initView(context);
	}

	public ChatPrimaryMenu(Context context, AttributeSet attrs) {
		// Delegates with defStyle 0, so the layout is inflated once, by the three-argument
		// constructor.
		this(context, attrs, 0);
	}

	public ChatPrimaryMenu(Context context) {
		super(context);
		initView(context);
	}

	/** 文本入口*/
	@Override
	public void setLayoutWithTextOnlyMode(boolean textOnly){
		// Only the voice switch changes here; other handlers check the flag later.
		textOnlyMode = textOnly;
		if (textOnly)
			voiceModeButton.setVisibility(View.GONE);
		else
			voiceModeButton.setVisibility(View.VISIBLE);
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initView(Context context) {
		// Inflates into this view itself; every findViewById below relies on ids from this layout.
		LayoutInflater.from(context).inflate(R.layout.cim_widget_chat_primary_menu, this);
		messageInput = (EditText) findViewById(R.id.et_sendmessage);

		keyboardModeButton = findViewById(R.id.btn_set_mode_keyboard);
		editTextLayout = (FrameLayout) findViewById(R.id.edittext_layout);

		voiceModeButton = findViewById(R.id.btn_set_mode_voice);
		sendButton = findViewById(R.id.btn_send);

		pressToSpeakButton = findViewById(R.id.btn_press_to_speak);
		speakTextView = (TextView) findViewById(R.id.btn_speak_tv);

		moreCheckBox = (CheckBox) findViewById(R.id.btn_more);
		emojiCheckBox = (CheckBox) findViewById(R.id.btn_emoji);

		sendButton.setOnClickListener(this);
		keyboardModeButton.setOnClickListener(this);
		voiceModeButton.setOnClickListener(this);
		moreCheckBox.setOnClickListener(this);
		emojiCheckBox.setOnClickListener(this);
		messageInput.setOnClickListener(this);
		// The focus listener is attached only on the next line, so this first focus never reaches
		// onEditTextClicked.
		messageInput.requestFocus();
		messageInput.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Logger.info("ChatPrimaryMenu","OnFocusChangeListener hasFocus=" + hasFocus);
				// Only gaining focus is reported; losing focus is just logged.
				if (hasFocus) {
					if (listener != null) {
						listener.onEditTextClicked();
					}
				}
			}
		});

		messageInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Typing "a" hides more and shows send; deleting back to empty text restores more
				// and hides send.
				if (!TextUtils.isEmpty(s)) {
					moreCheckBox.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);
				} else {
					moreCheckBox.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
				}

				if (listener != null) {
					listener.onTextChanged(s, start, before, count);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// Empty text is skipped. The Editable is itself Spannable, so applyFeatures sets
				// spans directly in the field's text rather than on a copy.
				if(s.length() > 0 && features != null)
					RichTextManager.getInstance().applyFeatures(getContext(), s, features);
			}
		});

		messageInput.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Logger.debug("ChatPrimaryMenu","keyCode:" + keyCode + " action:" + event.getAction());
				if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						enterKeyPressed = true;
					} else if (event.getAction() == KeyEvent.ACTION_UP) {
						enterKeyPressed = false;
					}
				}
				// Returning false leaves every key for the EditText to handle as usual.
				return false;
			}
		});

		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Logger.info("ChatPrimaryMenu","actionId: " + actionId);
				// The event is null for plain IME actions, so enterKey is false then and only
				// actionId can trigger a send.
				boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
				boolean sendKey = enterKey && event.getAction() == KeyEvent.ACTION_DOWN;
				sendKey = sendKey && enterKeyPressed;
				// The IME send action is enough on its own. Otherwise the event must be an Enter
				// ACTION_DOWN while enterKeyPressed is true. Text is read before setText("")
				// clears it, and clearing fires the TextWatcher, which brings back the more
				// checkbox.
				if (actionId == EditorInfo.IME_ACTION_SEND || sendKey) {
					String s = messageInput.getText().toString();
					messageInput.setText("");
					listener.onSendMessage(s);
					return true;
				}
				return false;
			}
		});

		pressToSpeakButton.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				if(listener != null) {
					// The listener decides whether the touch is consumed. The label switches
					// between release and press text only when it returns true.
					ret = listener.onSpeakTouch(v, event);
				}
				if(ret) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_MOVE:
							speakTextView.setText(getResources().getString(R.string.str_im_speak_btn_release));
							break;
						case MotionEvent.ACTION_UP:
							speakTextView.setText(getResources().getString(R.string.str_im_speak_btn_press));
							break;
					}
				}
				return ret;
			}
		});

	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_send) {// 发送消息
			if (listener != null) {
				// Captured before clearing the field. Clearing also triggers onTextChanged, which
				// hides the send button again.
				String s = messageInput.getText().toString();
				messageInput.setText("");
				listener.onSendMessage(s);
			}
		} else if (id == R.id.btn_set_mode_voice) {
			// Visibility changes first, so the listener sees the new mode when it is called.
			showVoiceMode();
			if(listener != null) {
				listener.onInputModeChanged();
			}
		} else if (id == R.id.btn_set_mode_keyboard) {
			showKeyboardMode();
			if(listener != null) {
				listener.onInputModeChanged();
			}
		} else if (id == R.id.btn_emoji) {
			// Opening emoji leaves voice mode and unchecks more, so at most one panel checkbox is
			// checked. The voice switch stays hidden in text-only mode.
			voiceModeButton.setVisibility(textOnlyMode ? View.GONE : View.VISIBLE);
			keyboardModeButton.setVisibility(View.GONE);
			editTextLayout.setVisibility(View.VISIBLE);
			pressToSpeakButton.setVisibility(View.GONE);
			moreCheckBox.setChecked(false);
			if(listener != null) {
				listener.onEmojiClicked();
			}
		} else if (id == R.id.btn_more) {
			// Both branches differ only in whether the voice switch is shown.
			if (textOnlyMode){
				voiceModeButton.setVisibility(View.GONE);
				keyboardModeButton.setVisibility(View.GONE);
				editTextLayout.setVisibility(View.VISIBLE);
				pressToSpeakButton.setVisibility(View.GONE);
			}else{
				voiceModeButton.setVisibility(View.VISIBLE);
				keyboardModeButton.setVisibility(View.GONE);
				editTextLayout.setVisibility(View.VISIBLE);
				pressToSpeakButton.setVisibility(View.GONE);
			}
			// Unchecks emoji, so at most one of the two panel checkboxes stays checked.
			emojiCheckBox.setChecked(false);
			if(listener != null) {
				listener.onMoreClicked();
			}
		} else if (id == R.id.et_sendmessage) {
			if(listener != null) {
				listener.onEditTextClicked();
			}
		}
	}


	/**
	 * Hides the soft keyboard before hiding the field. The more checkbox is shown and send is
	 * hidden whatever the text is, because the field is not visible.
	 */
	protected void showVoiceMode() {
		hideKeyboard();
		editTextLayout.setVisibility(View.GONE);
		voiceModeButton.setVisibility(View.GONE);
		keyboardModeButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		moreCheckBox.setVisibility(View.VISIBLE);
		pressToSpeakButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Focuses the field before opening the keyboard. More and send are recomputed from the current
	 * text, since voice mode forced more to show; for example, a draft "hi" brings back the send
	 * button.
	 */
	protected void showKeyboardMode() {
		editTextLayout.setVisibility(View.VISIBLE);
		keyboardModeButton.setVisibility(View.GONE);
		voiceModeButton.setVisibility(View.VISIBLE);
		messageInput.requestFocus();
		pressToSpeakButton.setVisibility(View.GONE);
		showKeyboard();
		if (TextUtils.isEmpty(messageInput.getText())) {
			moreCheckBox.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.GONE);
		} else {
			moreCheckBox.setVisibility(View.GONE);
			sendButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void resetCheckBoxes(){
		emojiCheckBox.setChecked(false);
		moreCheckBox.setChecked(false);
	}

	@Override
	public EditText getEditText() {
		// The same EditText the base passes to KeyboardUtil when showing or hiding the keyboard.
		return messageInput;
	}
}
