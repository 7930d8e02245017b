package cz.dorvezo.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cz.dorvezo.ali.XML;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.module.quickdial.data.QuickDialItem;
import cz.dorvezo.module.quickdial.ui.QuickDialActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuickDialUtil {
	private static final String FILEXML = "QuickDial.xml";
	private static final String FILEPHOTO = "QuickDial.";
	private static final String ITEMS = "items";
	private static final String ITEM = "item";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String LABEL = "label";
	private static final String NUMBER = "number";
	
	private static Map<String, QuickDialItem> sContactMatchMap = null;

	private static String getPhotoFile(int itemId) {
		return FILEPHOTO + itemId;
	}

	public static Bitmap loadPhoto(Context context, int itemId) {
		Bitmap bitmap = null;
		try {
			FileInputStream file = context.openFileInput(getPhotoFile(itemId));
			bitmap = BitmapFactory.decodeStream(file);
			file.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@SuppressLint("WorldWriteableFiles")
	public static void savePhoto(Context context, Bitmap bitmap, int itemId) {
		try {
			FileOutputStream file = context.openFileOutput(getPhotoFile(itemId),
					Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void removePhoto(Context context, int itemId) {
		(new File(context.getFilesDir(), getPhotoFile(itemId))).delete();
	}

	private static String getFilePath(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/" + FILEXML;
	}

	public static void save(Context context, List<QuickDialItem> array) {
		try {
			XML serializer = XML.create(ITEMS);
			for (int i = 0; i < array.size(); i++) {
				QuickDialItem item = array.get(i);
				XML itemTree = serializer.createChild(ITEM);
				itemTree.setAttribute(ID, String.valueOf(item.getId()));
				item.getName().getBytes();
				itemTree.addOrReplaceChild(NAME, item.getName());
				itemTree.addOrReplaceChild(LABEL, item.getLabel());
				itemTree.addOrReplaceChild(NUMBER, item.getCallee().canonical());
				serializer.setChild(itemTree);
			}
			serializer.save(getFilePath(context));
			loadContactMap();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static List<QuickDialItem> load(Context context) {
		List<QuickDialItem> list = new ArrayList<QuickDialItem>();
		try {
			String path = getFilePath(context);
			XML nodeTree = XML.load(path);
			if (nodeTree != null) {
				XML[] items = nodeTree.getChildren();
				for (XML item : items) {
					String idValue = item.getAttribute(ID);
					QuickDialItem quickItem = new QuickDialItem(Integer.parseInt(idValue));
					
					String label = item.getChildValue(LABEL);
					if (label == null) {
						label = item.getAttribute(LABEL);
					}
					quickItem.setLabel(label);
					
					String name = item.getChildValue(NAME);
					if (name == null) {
						name = item.getAttribute(NAME);
					}
					quickItem.setName(name);
					
					String number = item.getChildValue(NUMBER);
					if (number == null) {
						number = item.getAttribute(NUMBER);
					}
					quickItem.setCallee(new Callee(number));
					
					quickItem.setBitmapAvatar(loadPhoto(context, quickItem.getId()));				
					list.add(quickItem);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	public static void addOrReplaceInList(List<QuickDialItem> listItems, QuickDialItem itemAdded) {
		// index of the item with the same id, -1 if there is none (then the item is appended)
		int indexAdded = -1;
		for (int indexItem = 0; indexItem < listItems.size(); indexItem++) {
			QuickDialItem item = listItems.get(indexItem);
			if (item != null && item.getId() == itemAdded.getId()) {
				indexAdded = indexItem;
				break;
			}
		}
		if (indexAdded == -1) {
			listItems.add(itemAdded);
		} else {
			listItems.set(indexAdded, itemAdded);
		}
	}

	public static void removeId(List<QuickDialItem> listItems, int id) {
		for (int indexItem = 0; indexItem < listItems.size(); indexItem++) {
			QuickDialItem item = listItems.get(indexItem);
			if (item != null && item.getId() == id) {
				listItems.remove(indexItem);
				break;
			}
		}
	}

	public static int getFirstFreeSlot(List<QuickDialItem> listItems) {
		List<Integer> ids = new ArrayList<Integer>();
		for (QuickDialItem item : listItems) {
			if (item != null) {
				ids.add(item.getId());
			}
		}
		int idReturn = 0;
		if (ids.isEmpty() == false) {
			Collections.sort(ids);
			for (int id : ids) {
				if (idReturn == id) {
					idReturn++;
				} else {
					break;
				}
			}
		}
		return idReturn;
	}

	public static void saveInOnActivityResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && data != null) {
			QuickDialItem item = QuickDialItem.getFromIntent(data);
			if (item != null && item.isValid()) {
				List<QuickDialItem> array = load(SoftphoneApplication.sInstance);
				int freeSlot = getFirstFreeSlot(array);
				QuickDialItem itemTemp = item.copy(freeSlot);
				array.add(itemTemp);
				save(SoftphoneApplication.sInstance, array);

			}
		}
	}
	
	private static void loadContactMap() {
		List<QuickDialItem> array = load(SoftphoneApplication.sInstance);
		sContactMatchMap = new HashMap<String, QuickDialItem>();
		for (int i = 0; i < array.size(); i++) {
			QuickDialItem item = array.get(i);
			sContactMatchMap.put(item.getCallee().canonical(), item);
		}
	}
	
	public static QuickDialItem queryByNumber(String number) {
		if (sContactMatchMap == null) {
			loadContactMap();
		}		
		return sContactMatchMap.get(number);
	}
	
	public static QuickDialItem queryByCallee(Callee callee) {
		return queryByNumber(callee.canonical());
	}
	
	public static QuickDialItem queryById(int id) {
		List<QuickDialItem> array = load(SoftphoneApplication.sInstance);
		for (int i = 0; i < array.size(); i++) {
			QuickDialItem item = array.get(i);
			if (item.getId() == id) {
				return item;
			}
		}
		return null;
	}
	
    public static void showDialogDelete(final QuickDialActivity activity, final int itemId) {
    	AlertDialog dialog = Util.createAlertDialog(activity, R.string.delete, R.string.delete_quickdial, R.string.cancel, null, R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				QuickDialUtil.removePhoto(activity, itemId);
				activity.clearEntry(itemId);
			}
		});
    	dialog.show();
    	TextUtil.updateTextSizeButton(dialog);
    }
    
    public static void reset() {
    	List<QuickDialItem> items = load(SoftphoneApplication.sInstance);
    	for (QuickDialItem item : items) {
    		removePhoto(SoftphoneApplication.sInstance, item.getId());
    	}
		SoftphoneApplication.sInstance.deleteFile(FILEXML);
		sContactMatchMap = null;
    }
}
