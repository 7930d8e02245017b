/*
 * Adds a top-area fix to the inherited bottom-layout fix in the call screen, setting
 * inflatable_layout's height from list_layout's height on its first size change.
 */
package cz.dorvezo.softphone.settings;

import cz.dorvezo.components.SizeChangerLayout;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.dial.ui.CallActivity;

public class BusinessAccountManagement extends AccountManagement {
    
    @Override
    public void fixBusinessLayout(CallActivity callActivity) {
        super.fixBusinessLayout(callActivity);
        
        SizeChangerLayout sizeChangerTop = (SizeChangerLayout) callActivity.findViewById(R.id.list_layout);
        sizeChangerTop.setOnSizeChangedListener(new ChangeLayoutListener(callActivity, R.id.inflatable_layout));
    }
    
}
