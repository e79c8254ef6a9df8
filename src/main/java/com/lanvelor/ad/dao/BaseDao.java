/*
 * Generic persist, remove and lookup contract for one entity type T, extended by each DAO
 * interface in this package.
 */
package com.lanvelor.ad.dao;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityNotFoundException;

public interface BaseDao<T>
{
    void persist(T entity);

    void remove(T entity);

    T findById(Serializable id);

    T getById(Serializable id) throws EntityNotFoundException;

    List<T> findAll();
}
