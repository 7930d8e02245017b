package cz.dorvezo.module.contact.ui;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.SectionIndexer;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Section index of a sorted cursor, built from the first letters that its rows really have rather
 * than from a fixed alphabet. A name's section is its first letter in upper case without accents
 * ("\u00c9lise" is under "E"); names starting with anything but a letter, and empty names, are under
 * "#". Sections come in the order the cursor first shows them. Every lookup answers from tables
 * built when the cursor is set, so no position or section number makes it throw; with no cursor
 * or no rows there are no sections and every lookup answers 0.
 */
public class SafeAlphabetIndexer implements SectionIndexer
{
	private static final String OTHER_SECTION = "#"; //$NON-NLS-1$

	private final int mSortedColumnIndex;
	private final int mSecondarySortedColumnIndex;

	private String[] mSections = new String[0];
	/** First position of each section. */
	private int[] mSectionPositions = new int[0];
	/** Section of each position. */
	private int[] mPositionSections = new int[0];

	/**
	 * @param cursor the sorted rows, may be null
	 * @param sortedColumnIndex column holding the name the rows are sorted by
	 * @param secondarySortedColumnIndex column used where the first one is empty, or -1 for none
	 */
	public SafeAlphabetIndexer(Cursor cursor, int sortedColumnIndex, int secondarySortedColumnIndex)
	{
		mSortedColumnIndex = sortedColumnIndex;
		mSecondarySortedColumnIndex = secondarySortedColumnIndex;
		setCursor(cursor);
	}

	/**
	 * Rebuilds the index from the given rows; the cursor's position is kept.
	 */
	public void setCursor(Cursor cursor)
	{
		List<String> sections = new ArrayList<String>();
		List<Integer> sectionPositions = new ArrayList<Integer>();
		HashMap<String, Integer> sectionNumbers = new HashMap<String, Integer>();
		// A closed cursor is treated like an empty one: no sections.
		int count = (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
		int[] positionSections = new int[count];

		if (count > 0)
		{
			int savedPosition = cursor.getPosition();
			// If a move fails the loop stops. The remaining positions keep section 0.
			for (int position = 0; position < count && cursor.moveToPosition(position); position++)
			{
				String section = getSection(getName(cursor));
				// A letter seen again after other letters joins the section where it first
				// appeared, and that section's position stays its first row. Only a sorted cursor
				// gives contiguous sections.
				Integer number = sectionNumbers.get(section);
				if (number == null)
				{
					number = Integer.valueOf(sections.size());
					sectionNumbers.put(section, number);
					sections.add(section);
					sectionPositions.add(Integer.valueOf(position));
				}
				positionSections[position] = number.intValue();
			}
			// The position may be -1 (before the first row), which moveToPosition accepts.
			cursor.moveToPosition(savedPosition);
		}

		mSections = sections.toArray(new String[sections.size()]);
		mSectionPositions = new int[sectionPositions.size()];
		for (int i = 0; i < mSectionPositions.length; i++)
			mSectionPositions[i] = sectionPositions.get(i).intValue();
		mPositionSections = positionSections;
	}

	private String getName(Cursor cursor)
	{
		String name = cursor.getString(mSortedColumnIndex);
		// The secondary column is read only when the primary one is null or empty.
		if (TextUtils.isEmpty(name) && mSecondarySortedColumnIndex >= 0)
			name = cursor.getString(mSecondarySortedColumnIndex);
		return name;
	}

	/**
	 * The section a name belongs to: its first letter, upper case and without accents, or "#".
	 */
	public static String getSection(String name)
	{
		if (name == null)
			return OTHER_SECTION;
		// Leading spaces are ignored: " anna" goes under "A", and "   " under "#".
		name = name.trim();
		if (name.length() == 0)
			return OTHER_SECTION;

		// Taken as a code point, so a letter outside the BMP is not split into surrogates.
		String first = new String(Character.toChars(name.codePointAt(0)));
		if (!Character.isLetter(first.codePointAt(0)))
			return OTHER_SECTION;

		// Decomposing separates the accents from the letter, which is what remains.
		String base = Normalizer.normalize(first, Normalizer.Form.NFD).replaceAll("\\p{M}", ""); //$NON-NLS-1$ //$NON-NLS-2$
		if (base.length() == 0)
			base = first;
		return base.toUpperCase(Locale.getDefault());
	}

	@Override
	public Object[] getSections()
	{
		return mSections;
	}

	@Override
	public int getPositionForSection(int section)
	{
		if (mSectionPositions.length == 0)
			return 0;
		// Out-of-range section numbers are clamped to the first or last section instead of
		// throwing.
		if (section < 0)
			section = 0;
		else if (section >= mSectionPositions.length)
			section = mSectionPositions.length - 1;
		return mSectionPositions[section];
	}

	@Override
	public int getSectionForPosition(int position)
	{
		if (mPositionSections.length == 0)
			return 0;
		if (position < 0)
			position = 0;
		else if (position >= mPositionSections.length)
			position = mPositionSections.length - 1;
		return mPositionSections[position];
	}
}
