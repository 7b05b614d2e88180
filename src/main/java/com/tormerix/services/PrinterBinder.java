package com.tormerix.services;

import android.content.Context;

import com.tormerix.base.application.BaseService;

/**
 * The printer service that ServiceManager.getPrinter hands out.
 */
public class PrinterBinder extends BaseService {
	public PrinterBinder(Context context) {
		this.androidContext = context;
	}
}
