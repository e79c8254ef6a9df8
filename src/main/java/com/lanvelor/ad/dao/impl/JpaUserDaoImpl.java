/*
 * Looks up User entities by username through JPA, adding one query to the generic persist, remove
 * and find operations inherited from the base DAO.
 */
package com.lanvelor.ad.dao.impl;

import com.lanvelor.ad.dao.UserDao;
import com.lanvelor.ad.user.User;

import java.util.List;

import javax.persistence.Query;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * MANDATORY propagation: calls must already run inside a transaction.
 */
@Transactional(propagation = Propagation.MANDATORY)
public class JpaUserDaoImpl extends JpaBaseDaoImpl<User> implements UserDao
{
    public JpaUserDaoImpl()
    {
        super(User.class);
    }

    public User findUserByName(String userName)
    {
        Query query = entityManager.createQuery("SELECT u FROM " + getEntityName() + " u WHERE u.username = :username");
        query.setParameter("username", userName);
        List<User> users = query.getResultList();
        // Returns null when no user matches; if several match, the unordered query result decides
        // which one comes first.
        return users.isEmpty() ? null : users.get(0);
    }
}
