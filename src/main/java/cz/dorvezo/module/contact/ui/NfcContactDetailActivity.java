package cz.dorvezo.module.contact.ui;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;

import java.nio.charset.Charset;
import java.util.List;

/**
 * Contact detail that also shares the shown contact over NFC: held against another device, it
 * sends the contact as a vCard. On devices without NFC it is the plain detail.
 */
public class NfcContactDetailActivity extends ContactDetailActivity implements NfcAdapter.CreateNdefMessageCallback
{
	private static final String VCARD_MIME_TYPE = "text/x-vcard"; //$NON-NLS-1$

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// super finishes for data without a contact id and has then built no views. No NFC
		// callback is registered in that case.
		if (isFinishing())
			return;

		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// getDefaultAdapter gives null on devices without NFC, which then behave as the plain
		// detail.
		if (nfcAdapter != null)
			nfcAdapter.setNdefPushMessageCallback(this, this);
	}

	/**
	 * Called on a binder thread when another device comes in range.
	 */
	@Override
	public NdefMessage createNdefMessage(NfcEvent event)
	{
		// Reads the volatile fields that the main thread publishes. Before the first resume the
		// name is null and the numbers are empty, giving a card with an empty name and no TEL
		// line.
		byte[] payload = buildVCard(mName, mNumbers).getBytes(Charset.forName("UTF-8")); //$NON-NLS-1$
		NdefRecord record = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				VCARD_MIME_TYPE.getBytes(Charset.forName("US-ASCII")), new byte[0], payload); //$NON-NLS-1$
		return new NdefMessage(new NdefRecord[] { record });
	}

	/**
	 * A vCard 3.0 with the name and one TEL line per number.
	 */
	static String buildVCard(String name, List<String> numbers)
	{
		// A null name gives empty N and FN values rather than the text "null".
		String escapedName = escape(name == null ? "" : name); //$NON-NLS-1$
		StringBuilder vcard = new StringBuilder();
		vcard.append("BEGIN:VCARD\r\n"); //$NON-NLS-1$
		vcard.append("VERSION:3.0\r\n"); //$NON-NLS-1$
		vcard.append("N:;").append(escapedName).append(";;;\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		vcard.append("FN:").append(escapedName).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (String number : numbers)
			vcard.append("TEL:").append(escape(number)).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
		vcard.append("END:VCARD\r\n"); //$NON-NLS-1$
		return vcard.toString();
	}

	private static String escape(String value)
	{
		// The backslash must be escaped first, or the backslashes added for ',' and ';' would be
		// doubled. "a,b" becomes "a\,b". "\r\n" is replaced before "\n" so a CRLF becomes one
		// "\n".
		return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				.replace("\r\n", "\\n").replace("\n", "\\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
