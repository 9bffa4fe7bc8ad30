/*
 * Android application object that publishes itself through a static context field as soon as it is
 * created and holds twelve int values, each reached only through its own getter and setter pair.
 * The values live on the single running Application instance, so any component that gets this
 * object can read or update them, and they start at zero each time the process starts.
 */
package com.telsavio.tunandroid;

import android.app.Application;
import android.content.Context;

public class TunAndroid extends Application
{
	
	/**
	 * Each field defaults to 0 and is kept only in memory, so its value is lost when the process
	 * ends; nothing here reads or writes them except the matching accessors.
	 */
	int firstVisAccueil,firstVisscience,firstVisselection,firstVisdev_all,firstVisdev_intel,firstVisdev_microsoft ,firstVisnouv_all,firstVisnouv_premiere,firstVisnouv_carte,firstVisnouv_communaute,firstVisnouv_communique,firstVisnouv_info;
	/**
	 * Null until onCreate runs; afterwards it holds the Application itself, which stays alive for
	 * the whole process.
	 */
	public static Context GLOBAL_APP_CONTEXT;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Assigned after super.onCreate(), so code that reads GLOBAL_APP_CONTEXT before the
		// application's onCreate has run still sees null.
		GLOBAL_APP_CONTEXT = this;
	}

	public int getFirstVisAccueil() {
		return firstVisAccueil;
	}

	public void setFirstVisAccueil(int firstVisAccueil) {
		this.firstVisAccueil = firstVisAccueil;
	}

	public int getFirstVisscience() {
		return firstVisscience;
	}

	public void setFirstVisscience(int firstVisscience) {
		this.firstVisscience = firstVisscience;
	}

	public int getFirstVisselection() {
		return firstVisselection;
	}

	public void setFirstVisselection(int firstVisselection) {
		this.firstVisselection = firstVisselection;
	}

	public int getFirstVisdev_all() {
		return firstVisdev_all;
	}

	public void setFirstVisdev_all(int firstVisdev_all) {
		this.firstVisdev_all = firstVisdev_all;
	}

	public int getFirstVisdev_intel() {
		return firstVisdev_intel;
	}

	public void setFirstVisdev_intel(int firstVisdev_intel) {
		this.firstVisdev_intel = firstVisdev_intel;
	}

	public int getFirstVisdev_microsoft() {
		return firstVisdev_microsoft;
	}

	public void setFirstVisdev_microsoft(int firstVisdev_microsoft) {
		this.firstVisdev_microsoft = firstVisdev_microsoft;
	}

	public int getFirstVisnouv_all() {
		return firstVisnouv_all;
	}

	public void setFirstVisnouv_all(int firstVisnouv_all) {
		this.firstVisnouv_all = firstVisnouv_all;
	}

	public int getFirstVisnouv_premiere() {
		return firstVisnouv_premiere;
	}

	public void setFirstVisnouv_premiere(int firstVisnouv_premiere) {
		this.firstVisnouv_premiere = firstVisnouv_premiere;
	}

	public int getFirstVisnouv_carte() {
		return firstVisnouv_carte;
	}

	public void setFirstVisnouv_carte(int firstVisnouv_carte) {
		this.firstVisnouv_carte = firstVisnouv_carte;
	}

	public int getFirstVisnouv_communaute() {
		return firstVisnouv_communaute;
	}

	public void setFirstVisnouv_communaute(int firstVisnouv_communaute) {
		this.firstVisnouv_communaute = firstVisnouv_communaute;
	}

	public int getFirstVisnouv_communique() {
		return firstVisnouv_communique;
	}

	public void setFirstVisnouv_communique(int firstVisnouv_communique) {
		this.firstVisnouv_communique = firstVisnouv_communique;
	}

	public int getFirstVisnouv_info() {
		return firstVisnouv_info;
	}

	public void setFirstVisnouv_info(int firstVisnouv_info) {
		this.firstVisnouv_info = firstVisnouv_info;
	}
}
