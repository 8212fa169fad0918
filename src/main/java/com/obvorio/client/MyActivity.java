package com.obvorio.client;

import android.os.Bundle;

import com.calvodor.clientlibrary.MemoryCache;
import com.calvodor.clientlibrary.ui.MainClientActivity;

public class MyActivity extends MainClientActivity
{
    /**
     * Sets the global config before the client activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (MemoryCache.getGlobalConfig()==null){
            MemoryCache.setGlobalConfig(new BaseGlobalConfig());
        }
        super.onCreate(savedInstanceState);
    }

}
