package com.lanvelor.ad.dao.impl;

import com.lanvelor.ad.dao.BaseDao;

import java.io.Serializable;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityNotFoundException;
import javax.persistence.PersistenceContext;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * JPA implementation of the operations every DAO has. MANDATORY propagation: every method must be
 * called inside an existing transaction, otherwise Spring throws.
 */
@Transactional(propagation = Propagation.MANDATORY)
public abstract class JpaBaseDaoImpl<T> implements BaseDao<T>
{
    @PersistenceContext
    protected EntityManager entityManager;

    private final Class<T> entityClass;

    protected JpaBaseDaoImpl(Class<T> entityClass)
    {
        this.entityClass = entityClass;
    }

    /**
     * The entity name used in queries; no entity sets its own, so it is the simple class name.
     */
    protected String getEntityName()
    {
        return entityClass.getSimpleName();
    }

    public void persist(T entity)
    {
        entityManager.persist(entity);
    }

    public void remove(T entity)
    {
        entityManager.remove(entity);
    }

    public T findById(Serializable id)
    {
        return entityManager.find(entityClass, id);
    }

    public T getById(Serializable id) throws EntityNotFoundException
    {
        T entity = findById(id);
        if (entity == null)
        {
            throw new EntityNotFoundException("No " + getEntityName() + " with id " + id);
        }
        return entity;
    }

    public List<T> findAll()
    {
        return entityManager.createQuery("SELECT e FROM " + getEntityName() + " e").getResultList();
    }
}
