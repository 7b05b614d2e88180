package com.tormerix.services;

import android.content.Context;

import com.tormerix.base.application.BaseService;

/**
 * The pinpad service that ServiceManager.getPinpad hands out.
 */
public class PinpadBinder extends BaseService {
	public PinpadBinder(Context context) {
		this.androidContext = context;
	}
}
