/*
 * Builds a chain of beans from fead.properties. The fead.jdbc settings give a DataSource, which
 * feeds a Hibernate session factory over the scanned packages. That factory backs the transaction
 * manager and FeadDao, and FeadTableManager and FeadData complete the set.
 * @EnableTransactionManagement is what makes the @Transactional on FeadData take effect.
 */
package com.common.draft.config;

import com.common.draft.FeadData;
import com.common.draft.FeadDataImpl;
import com.common.draft.FeadTableManager;
import com.common.draft.dao.FeadDao;

import java.util.Properties;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Creates and joins the draft-data layer from fead.properties: the database, Hibernate, the
 * transactions, and the FeadData a caller takes from the context.
 */
@Configuration
@EnableTransactionManagement
@PropertySource("classpath:fead.properties")
public class FeadBeanConfig
{
    @Bean
    public DataSource feadDataSource(@Value("${fead.jdbc.url}") String url, @Value("${fead.jdbc.user}") String user,
            @Value("${fead.jdbc.password}") String password)
    {
        // DriverManagerDataSource pools nothing: it opens a new JDBC connection for each request.
        return new DriverManagerDataSource(url, user, password);
    }

    /**
     * This is a FactoryBean, so Spring exposes the SessionFactory it builds; that is why the later
     * beans can take SessionFactory feadSessionFactory.
     */
    @Bean
    public LocalSessionFactoryBean feadSessionFactory(DataSource feadDataSource,
            @Value("${fead.hibernate.dialect}") String dialect,
            @Value("${fead.hibernate.hbm2ddl.auto}") String hbm2ddlAuto,
            @Value("${fead.packages.scan}") String[] packagesToScan)
    {
        LocalSessionFactoryBean sessionFactory = new LocalSessionFactoryBean();
        sessionFactory.setDataSource(feadDataSource);
        // Spring splits a comma-separated fead.packages.scan into this array. Only entities in
        // these packages are mapped, so FeadDao can query nothing else.
        sessionFactory.setPackagesToScan(packagesToScan);
        Properties properties = new Properties();
        properties.setProperty("hibernate.dialect", dialect);
        // The hbm2ddl.auto value decides whether Hibernate creates, updates or validates the
        // schema at start-up.
        properties.setProperty("hibernate.hbm2ddl.auto", hbm2ddlAuto);
        sessionFactory.setHibernateProperties(properties);
        return sessionFactory;
    }

    @Bean
    public HibernateTransactionManager feadTransactionManager(SessionFactory feadSessionFactory)
    {
        // Binds a session to each transaction, which is the session FeadDao.getSession reads
        // through getCurrentSession.
        return new HibernateTransactionManager(feadSessionFactory);
    }

    @Bean
    public FeadDao feadDao(SessionFactory feadSessionFactory)
    {
        return new FeadDao(feadSessionFactory);
    }

    @Bean
    public FeadTableManager feadTableManager()
    {
        return new FeadTableManager();
    }

    @Bean
    public FeadData feadData()
    {
        return new FeadDataImpl();
    }
}
