package com.tormerix.database.dao;

import com.tormerix.database.exception.BwDatabaseException;

import java.util.List;

/**
 * Row access of one table keyed by its primary key.
 */
public interface BaseDao<T> {

    void insert(T data) throws BwDatabaseException;

    void deleteBy(String primKey) throws BwDatabaseException;

    void deleteAll() throws BwDatabaseException;

    void modifyBy(String primKey, T data) throws BwDatabaseException;

    /** All rows; null when the table is empty. */
    List<T> queryAll() throws BwDatabaseException;

    /** The row with that primary key; null when there is none. */
    T queryBy(String primKey) throws BwDatabaseException;
}
