package cz.dorvezo.module.settings.preferences.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits number rewriting rules: the "rewriting" tree handed in INTENT_EXTRA_REWRITING_DATA, whose
 * "rule" children each have "match" (a prefix; empty matches every number), "replace" (what
 * replaces the prefix) and "overrideDialOutAccount" ("1": the call goes out through this
 * account). A click on a rule edits it, a long press offers to delete it, the last row adds a
 * rule. The edited tree goes back in INTENT_EXTRA_REWRITING_DATA.
 */
public class RewritingActivity extends SoftphoneListActivity
{
	public static final String INTENT_EXTRA_REWRITING_DATA = "INTENT_EXTRA_REWRITING_DATA";

	private static final class Rule
	{
		String match;
		String replace;
		boolean overrideDialOutAccount;
	}

	private final List<Rule> mRules = new ArrayList<Rule>();
	private ArrayAdapter<Rule> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("INTENT_EXTRA_TITLE");
		if (title != null)
			setTitle(title);

		XML rewriting = XML.parse(getIntent().getStringExtra(INTENT_EXTRA_REWRITING_DATA));
		if (rewriting != null)
		{
			for (XML child : rewriting.getChildren())
			{
				if (!child.getName().equals("rule"))
					continue;
				Rule rule = new Rule();
				rule.match = valueOrEmpty(child.getChildValue("match"));
				rule.replace = valueOrEmpty(child.getChildValue("replace"));
				rule.overrideDialOutAccount = "1".equals(child.getChildValue("overrideDialOutAccount"));
				mRules.add(rule);
			}
		}

		mAdapter = new ArrayAdapter<Rule>(this, R.layout.rewriting_rule_item, mRules)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View v = convertView;
				if (v == null)
					v = LayoutInflater.from(getContext()).inflate(R.layout.rewriting_rule_item, parent, false);
				Rule rule = getItem(position);
				((TextView) v.findViewById(R.id.condition_prefix)).setText(getString(R.string.prefix) + ": " + rule.match);
				((TextView) v.findViewById(R.id.replace_with)).setText(getString(R.string.action_replace_with) + ": " + rule.replace);
				v.findViewById(R.id.override_dial_out_account).setVisibility(rule.overrideDialOutAccount ? View.VISIBLE : View.GONE);
				return v;
			}
		};

		ListView list = getListView();
		Button add = new Button(this);
		add.setText(R.string.add_rule);
		add.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editRule(null);
			}
		});
		list.addFooterView(add);
		setListAdapter(mAdapter);
		registerForContextMenu(list);
		updateResult();
	}

	private static String valueOrEmpty(String value)
	{
		return value == null ? "" : value;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		if (position < mRules.size())
			editRule(mRules.get(position));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		if (info.position < mRules.size())
			getMenuInflater().inflate(R.menu.number_rewriting, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_nrewrite_delete)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			mRules.remove(info.position);
			mAdapter.notifyDataSetChanged();
			updateResult();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Edits the rule in a dialog; a null rule makes a new one when the dialog is confirmed.
	 */
	private void editRule(final Rule rule)
	{
		View view = LayoutInflater.from(this).inflate(R.layout.rewriting_edit_rule, null);
		final EditText match = (EditText) view.findViewById(R.id.condition_prefix);
		final EditText replace = (EditText) view.findViewById(R.id.replace_with);
		final CheckBox override = (CheckBox) view.findViewById(R.id.override_dial_out_account);
		if (rule != null)
		{
			match.setText(rule.match);
			replace.setText(rule.replace);
			override.setChecked(rule.overrideDialOutAccount);
		}

		new AlertDialog.Builder(this)
			.setTitle(R.string.edit_rule)
			.setView(view)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Rule edited = rule == null ? new Rule() : rule;
					edited.match = match.getText().toString().trim();
					edited.replace = replace.getText().toString().trim();
					edited.overrideDialOutAccount = override.isChecked();
					if (rule == null)
						mRules.add(edited);
					mAdapter.notifyDataSetChanged();
					updateResult();
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * The rules as a "rewriting" tree.
	 */
	private String rulesToXml()
	{
		StringBuilder sb = new StringBuilder("<rewriting>");
		for (Rule rule : mRules)
		{
			sb.append("<rule><match>").append(escape(rule.match)).append("</match>");
			sb.append("<replace>").append(escape(rule.replace)).append("</replace>");
			sb.append("<overrideDialOutAccount>").append(rule.overrideDialOutAccount ? "1" : "0").append("</overrideDialOutAccount></rule>");
		}
		return sb.append("</rewriting>").toString();
	}

	/**
	 * Whenever the rules change, the result holds them; leaving the screen hands them back.
	 */
	private void updateResult()
	{
		Intent data = new Intent();
		data.putExtra(INTENT_EXTRA_REWRITING_DATA, rulesToXml());
		setResult(RESULT_OK, data);
	}

	@Override
	public String getName()
	{
		return "Number rewriting";
	}
}
