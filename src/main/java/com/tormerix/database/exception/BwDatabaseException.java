package com.tormerix.database.exception;

/**
 * A database call that cannot be done, e.g. before the database or the DAO is initialised.
 */
public class BwDatabaseException extends Exception {

    public BwDatabaseException(String message) {
        super(message);
    }
}
