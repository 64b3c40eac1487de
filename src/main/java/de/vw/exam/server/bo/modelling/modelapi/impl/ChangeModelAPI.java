/*
 * Applies imported changes to the session's model with plain SQL through ModelStore, always
 * against the version that the current configuration's picker holds of each element. saveOnImport
 * walks the changed elements and, for each one, either flags it deleted in its picker or gets a
 * changeable version from ModelStore.makeWritable. It then updates that version's row, its detail
 * row and its relations. Every statement runs inside ModelStore.run, so an SQLException surfaces
 * as the connection's unchecked exception.
 */
package de.vw.exam.server.bo.modelling.modelapi.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.change.SaveContext;
import de.vw.exam.server.bo.modelling.modelapi.api.local.ChangeModelAPILocal;
import de.vw.exam.server.data.design.po.types.IdObjBranchVersion;
import de.vw.exam.server.shared.common.callercontext.CallerContext;
import de.vw.exam.server.shared.common.callercontext.VersionPicker;
import de.vw.exam.server.shared.common.exception.ImportNotPossibleException;
import de.vw.exam.server.shared.common.exception.NonExistentVersionException;
import de.vw.exam.shared.ws1.basetypes.ElementKind;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import javax.ejb.Local;
import javax.ejb.Stateless;

/**
 * Writes changes into the model of the session, through the pickers of the current configuration.
 */
@Stateless(name = "ChangeModelAPILocal")
@Local(ChangeModelAPILocal.class)
public class ChangeModelAPI implements ChangeModelAPILocal {

    private static final String DELETE_PROBLEMS = "delete from XMPROBLEM where configid=? and elementid=?";
    private static final String MARK_DELETED = "update XMVERSIONRELPICKER2ELEMENT set isdeleted=1,"
            + ModelStore.LOCKV_INC + " where pickerid=? and elementid=?";
    private static final String UPDATE_VERSION = "update XMELMTVERSION set elementkind=coalesce(?,elementkind),"
            + "parentid=coalesce(?,parentid),thename=coalesce(?,thename),lastwritedate=?,lastwriteby=?,"
            + ModelStore.LOCKV_INC + " where elementid=? and branchid=? and versionid=?";
    private static final String UPDATE_ELEMENT_KIND = "update XMELMT set elementkind=? where id=?";
    private static final String KEY = " where elementid=? and branchid=? and versionid=?";
    private static final String DELETE_RELATION =
            "delete from XMRELATION where fromelementid=? and frombranchid=? and fromversionid=? and toelementid=?";
    private static final String DELETE_DOMAIN_RELATION = "delete from XMMODELRELDOMAIN2DOMAIN "
            + "where fromelementid=? and frombranchid=? and fromversionid=? and todomainid=?";

    @Override
    public void deleteProblemsInCurrentConfig(final String sessionId, final Collection<Long> elementIds) {
        // Read before the work so that every delete uses the configuration of the caller context.
        // One statement runs per element, and an element without problems is simply unaffected.
        final long configId = CallerContext.getModelConfigurationId();
        ModelStore.run(sessionId, s -> {
            for (final Long id : elementIds) {
                s.update(DELETE_PROBLEMS, Long.valueOf(configId), id);
            }
            return null;
        });
    }

    @Override
    public void saveOnImport(final String sessionId, final SaveContext ctx) {
        ModelStore.run(sessionId, s -> {
            // Read once so that every version row written by this import gets the same write date
            // and user.
            final long txTime = s.txTime();
            final String user = s.userFullName();
            for (final Map.Entry<Long, SaveContext.Change> entry : ctx.getUnmodifiableElements().entrySet()) {
                save(s, entry.getKey().longValue(), entry.getValue(), txTime, user);
            }
            return null;
        });
    }

    private static void save(final ModelStore s, final long elementId, final SaveContext.Change change, final long txTime,
            final String user) throws SQLException {
        // Loaded through the context picker of its domain. A missing element, a domain with no
        // picker in the configuration, or no visible version all end in
        // NonExistentVersionException.
        final ModelElement e = s.load(elementId, null, false);
        final VersionPicker picker = e == null ? null : ModelStore.contextPicker(e.getDomainId());
        if (picker == null || !e.hasVersion()) {
            throw new NonExistentVersionException("Element " + IdUtil.asXML(elementId) + " has no version in the current configuration");
        }
        // A delete only flags the picker's relation row; the version is neither copied nor
        // changed, and load then skips it unless deleted versions are asked for.
        if (change.isDeleted()) {
            if (!picker.isWritable()) {
                throw new ImportNotPossibleException("Picker " + IdUtil.asXML(picker.getId()) + " is not writable", null);
            }
            s.update(MARK_DELETED, Long.valueOf(picker.getId()), Long.valueOf(elementId));
            return;
        }
        // All later writes use v. It is either the visible version or, when that version is shared
        // with another picker or lies off the target branch, a fresh copy that makeWritable has
        // already filled and picked.
        final IdObjBranchVersion v = s.makeWritable(picker, e.getVersion().getId());
        final Object[] key = { Long.valueOf(elementId), Integer.valueOf(v.getBranchId()), Integer.valueOf(v.getVersionId()) };
        final ElementKind kind = change.getKind() == null ? e.getElementKind() : change.getKind();
        if (change.getKind() != null) {
            // When the old and new kinds map to different detail tables, the old table's row for v
            // is deleted and an empty row keyed to v is inserted in the new one.
            s.update(UPDATE_ELEMENT_KIND, Integer.valueOf(kind.getValue()), Long.valueOf(elementId));
            final String oldTable = ModelStore.detailTable(e.getElementKind());
            final String newTable = ModelStore.detailTable(kind);
            if (!Objects.equals(oldTable, newTable)) {
                if (oldTable != null) {
                    s.update("delete from " + oldTable + KEY, key);
                }
                if (newTable != null) {
                    s.update("insert into " + newTable + "(elementid,branchid,versionid,lockv2)values(?,?,?,0)", key);
                }
            }
        }
        // Each coalesce keeps the stored value when its parameter is NULL. So a change that only
        // renames binds null for kind and parent, and alters just thename, the write stamp and
        // lockv.
        try (PreparedStatement ps = s.prepare(UPDATE_VERSION)) {
            setNullable(ps, 1, change.getKind() == null ? null : Integer.valueOf(kind.getValue()), Types.SMALLINT);
            setNullable(ps, 2, change.getParentId(), Types.BIGINT);
            setNullable(ps, 3, change.getName(), Types.VARCHAR);
            ps.setLong(4, txTime);
            ps.setString(5, user);
            ps.setLong(6, elementId);
            ps.setInt(7, v.getBranchId());
            ps.setInt(8, v.getVersionId());
            ps.executeUpdate();
        }
        final String detailTable = ModelStore.detailTable(kind);
        // implas is written only for kinds whose detail table has that column, as read from the
        // database metadata.
        if (change.getImplAs() != null && detailTable != null && s.hasColumn(detailTable, "implas")) {
            s.update("update " + detailTable + " set implas=?" + KEY, change.getImplAs(), key[0], key[1], key[2]);
        }
        // Each removed target is deleted from both relation tables. A target present in only one
        // of them just leaves the other statement matching no row.
        for (final Long target : change.getRemovedRelationTargets()) {
            s.update(DELETE_RELATION, key[0], key[1], key[2], target);
            s.update(DELETE_DOMAIN_RELATION, key[0], key[1], key[2], target);
        }
    }

    /**
     * Binds SQL NULL with the column's type, which the coalesce in UPDATE_VERSION turns into
     * keeping the old value.
     */
    private static void setNullable(final PreparedStatement ps, final int index, final Object value, final int sqlType)
            throws SQLException {
        if (value == null) {
            ps.setNull(index, sqlType);
        } else {
            ps.setObject(index, value, sqlType);
        }
    }
}
