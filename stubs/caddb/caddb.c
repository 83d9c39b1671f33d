/* Stand-in for the CADDB native library (ASTROS database access, loaded by CADDB/ASTROS through JNA).
 *
 * DATABASE FORMAT (plain text, written by the ASTROS stand-in, read here; relation sort rewrites the .D01)
 * Files: <VOL>/<DBNAME>.IDX and <VOL>/<DBNAME>.D01, VOL taken from the "VOL=<dir>" user-parameter string,
 * DBNAME = the database name with trailing blanks removed (case as given, e.g. ASTRO.IDX / ASTRO.D01).
 *
 * <DBNAME>.IDX  (catalogue; one record per line, tokens separated by blanks; blank lines and lines starting
 *                with '#' are ignored)
 *   CADDB 1                                 first line, format marker
 *   PASSWORD <password>                     database password (compared with the caller's, trailing blanks ignored)
 *   RELATION <NAME> <nattr> <nrows>         a relation, followed by exactly <nattr> attribute lines:
 *   <ATTR> <TYPE> <LEN>                       ATTR = attribute name (<= 8 chars), TYPE one of
 *                                             INT KINT RSP RDP STR KSTR AINT ARSP ARDP (the 4-char CADDB codes
 *                                             without trailing blanks), LEN = 1 for INT/KINT/RSP/RDP, the element
 *                                             count for AINT/ARSP/ARDP, the character length for STR/KSTR (e.g. 8)
 *   MATRIX <NAME> <nrow> <ncol>             a real matrix (double precision values)
 *   Entity names are <= 8 characters, no blanks (stored without padding; callers' names are blank-trimmed).
 *
 * <DBNAME>.D01  (data, in any entity order)
 *   RELATION <NAME>                         header line, then exactly <nrows> row lines (count from the IDX):
 *   v1<TAB>v2<TAB>...<TAB>vn                  one field per attribute, in IDX attribute order, separated by one TAB;
 *                                             INT/KINT: integer; RSP/RDP: real (anything C strtod reads, e.g.
 *                                             Python repr); STR/KSTR: the text (may contain blanks, no TAB; shorter
 *                                             text is blank-padded to LEN, longer is cut); AINT/ARSP/ARDP: LEN
 *                                             numbers separated by single blanks inside the field
 *   MATRIX <NAME>                           header line, then exactly <nrow> lines of <ncol> reals separated by
 *                                             blanks (row-major: line i holds row i)
 *   A Python writer: f.write("RELATION %s\n" % name); for r in rows: f.write("\t".join(fields) + "\n").
 *
 * Functions (Fortran-style names, every scalar by reference; return 101 + NUL-terminated errmsg on error:
 * wrong password, unknown entity/attribute, missing files; 411 = information):
 *   estimateqmem_, recsetc_, relationsort_, estmatqmem_, querymat_, gethingem_ (see CADDBProviderImpl.AstrosLibrary).
 * Condition packing (from CADDBQuery): attribute names 8 chars each, relational operators 4 (EQ NE GT LT GE LE
 * MIN MAX), booleans 4 (AND/OR, first one blank), value types 4 (INT/RSP/RDP/STR, keyed KINT/KSTR as INT/STR); the
 * i-th condition takes its value from the next unused element of the int/float/double/8-char-string array of its type.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

#define ERR 101
#define INFO 411

typedef struct { char name[16]; char type[5]; int len; } Attr;
typedef struct {
  char name[16]; int matrix; int nattr, nrows, ncol; Attr *attrs;
  char ***rows;      /* relation: rows[r][a] = field text */
  double *mat;       /* matrix: nrows x ncol, row-major */
} Entity;
typedef struct { char pw[64]; int n; Entity *e; char d01[8400]; } Db;

/* copy a Java/Fortran string of declared length, stop at NUL, strip trailing blanks */
static void fstr(char *out, size_t outsz, const char *s, int len) {
  size_t n = 0;
  if (s) { while ((int) n < len && s[n]) n++; }
  if (n >= outsz) n = outsz - 1;
  if (n) memcpy(out, s, n);
  while (n > 0 && (out[n - 1] == ' ' || out[n - 1] == '\n' || out[n - 1] == '\r')) n--;
  out[n] = 0;
}

/* the k-th fixed-width field of a packed string, blank-trimmed on both sides */
static void field(char *out, size_t outsz, const char *s, int len, int width, int k) {
  int n = 0;
  if (s) { while (n < len && s[n]) n++; }
  int start = k * width;
  if (start >= n) { out[0] = 0; return; }
  int w = (start + width <= n) ? width : n - start;
  fstr(out, outsz, s + start, w);
  char *p = out; while (*p == ' ') p++;
  memmove(out, p, strlen(p) + 1);
}

static int fail(char *errmsg, int *errl, const char *fmt, const char *a, const char *b) {
  if (errmsg && errl && *errl > 0) { snprintf(errmsg, (size_t) *errl, fmt, a, b); }
  return ERR;
}

static void db_free(Db *db) {
  for (int i = 0; i < db->n; i++) {
    Entity *e = &db->e[i];
    if (e->rows) {
      for (int r = 0; r < e->nrows; r++) {
        if (e->rows[r]) { for (int a = 0; a < e->nattr; a++) free(e->rows[r][a]); free(e->rows[r]); }
      }
      free(e->rows);
    }
    free(e->attrs); free(e->mat);
  }
  free(db->e); db->e = NULL; db->n = 0;
}

static Entity *find(Db *db, const char *name) {
  for (int i = 0; i < db->n; i++) if (strcmp(db->e[i].name, name) == 0) return &db->e[i];
  return NULL;
}

static int find_attr(Entity *e, const char *name) {
  for (int a = 0; a < e->nattr; a++) if (strcmp(e->attrs[a].name, name) == 0) return a;
  return -1;
}

static char *readline_all(FILE *f) {   /* whole line without newline, NULL at EOF */
  size_t cap = 256, n = 0; char *buf = malloc(cap); int c;
  while ((c = fgetc(f)) != EOF && c != '\n') {
    if (n + 1 >= cap) { cap *= 2; buf = realloc(buf, cap); }
    buf[n++] = (char) c;
  }
  if (c == EOF && n == 0) { free(buf); return NULL; }
  if (n > 0 && buf[n - 1] == '\r') n--;
  buf[n] = 0; return buf;
}

/* open <VOL>/<db>.IDX and .D01, check the password and read every entity */
static int db_load(Db *db, const char *dbnm, int *dbl, const char *dbpw, int *pwl,
                   const char *usr, int *usrl, char *errmsg, int *errl) {
  char name[256], pw[256], u[4096], vol[4096], path[8192], line[1024];
  memset(db, 0, sizeof *db);
  fstr(name, sizeof name, dbnm, dbl ? *dbl : 0);
  fstr(pw, sizeof pw, dbpw, pwl ? *pwl : 0);
  fstr(u, sizeof u, usr, usrl ? *usrl : 0);
  char *v = strstr(u, "VOL=");
  if (!v) return fail(errmsg, errl, "no VOL= in user parameters: %s%s", u, "");
  snprintf(vol, sizeof vol, "%s", v + 4);
  snprintf(path, sizeof path, "%s/%s.IDX", vol, name);
  FILE *f = fopen(path, "r");
  if (!f) return fail(errmsg, errl, "cannot open database index file %s%s", path, "");
  int ok = 0; Entity *cur = NULL; int attrsLeft = 0;
  while (fgets(line, sizeof line, f)) {
    char t1[64] = "", t2[64] = "", t3[64] = "", t4[64] = "";
    int nt = sscanf(line, "%63s %63s %63s %63s", t1, t2, t3, t4);
    if (nt <= 0 || t1[0] == '#') continue;
    if (attrsLeft > 0) {
      Attr *at = &cur->attrs[cur->nattr - attrsLeft];
      snprintf(at->name, sizeof at->name, "%s", t1);
      snprintf(at->type, sizeof at->type, "%-4s", t2);
      at->len = nt >= 3 ? atoi(t3) : 1;
      if (at->len < 1) at->len = 1;
      attrsLeft--; continue;
    }
    if (strcmp(t1, "CADDB") == 0) ok = 1;
    else if (strcmp(t1, "PASSWORD") == 0) snprintf(db->pw, sizeof db->pw, "%s", nt >= 2 ? t2 : "");
    else if (strcmp(t1, "RELATION") == 0 || strcmp(t1, "MATRIX") == 0) {
      db->e = realloc(db->e, sizeof(Entity) * (size_t) (db->n + 1));
      cur = &db->e[db->n++]; memset(cur, 0, sizeof *cur);
      snprintf(cur->name, sizeof cur->name, "%s", t2);
      cur->matrix = t1[0] == 'M';
      if (cur->matrix) { cur->nrows = atoi(t3); cur->ncol = atoi(t4); }
      else {
        cur->nattr = atoi(t3); cur->nrows = atoi(t4);
        cur->attrs = calloc((size_t) (cur->nattr > 0 ? cur->nattr : 1), sizeof(Attr));
        attrsLeft = cur->nattr;
      }
    }
  }
  fclose(f);
  if (!ok) { db_free(db); return fail(errmsg, errl, "%s is not a CADDB database index%s", path, ""); }
  if (strcmp(db->pw, pw) != 0) { db_free(db); return fail(errmsg, errl, "invalid password for database %s%s", name, ""); }
  snprintf(db->d01, sizeof db->d01, "%s/%s.D01", vol, name);
  f = fopen(db->d01, "r");
  if (!f) { db_free(db); return fail(errmsg, errl, "cannot open database data file %s%s", db->d01, ""); }
  char *l;
  while ((l = readline_all(f)) != NULL) {
    char kind[64] = "", ename[64] = "";
    if (sscanf(l, "%63s %63s", kind, ename) == 2 && (strcmp(kind, "RELATION") == 0 || strcmp(kind, "MATRIX") == 0)) {
      Entity *e = find(db, ename);
      free(l);
      if (!e) continue;
      if (e->matrix) {
        e->mat = calloc((size_t) (e->nrows * e->ncol + 1), sizeof(double));
        for (int r = 0; r < e->nrows; r++) {
          char *row = readline_all(f), *p = row, *q;
          for (int c = 0; row && c < e->ncol; c++) { e->mat[r * e->ncol + c] = strtod(p, &q); p = q; }
          free(row);
        }
      } else {
        e->rows = calloc((size_t) (e->nrows + 1), sizeof(char **));
        for (int r = 0; r < e->nrows; r++) {
          char *row = readline_all(f), *p = row ? row : "";
          e->rows[r] = calloc((size_t) (e->nattr + 1), sizeof(char *));
          for (int a = 0; a < e->nattr; a++) {
            char *tab = strchr(p, '\t');
            size_t n = tab ? (size_t) (tab - p) : strlen(p);
            e->rows[r][a] = malloc(n + 1); memcpy(e->rows[r][a], p, n); e->rows[r][a][n] = 0;
            p = tab ? tab + 1 : p + n;
          }
          free(row);
        }
      }
      continue;
    }
    free(l);
  }
  fclose(f);
  for (int i = 0; i < db->n; i++) {
    if ((db->e[i].matrix && !db->e[i].mat) || (!db->e[i].matrix && !db->e[i].rows)) {
      char n[16]; snprintf(n, sizeof n, "%s", db->e[i].name); db_free(db);
      return fail(errmsg, errl, "entity %s has no data in the D01 file%s", n, "");
    }
  }
  return 0;
}

static int db_save(Db *db, char *errmsg, int *errl) {
  char tmp[8500]; snprintf(tmp, sizeof tmp, "%s.tmp", db->d01);
  FILE *f = fopen(tmp, "w");
  if (!f) return fail(errmsg, errl, "cannot write %s%s", tmp, "");
  for (int i = 0; i < db->n; i++) {
    Entity *e = &db->e[i];
    fprintf(f, "%s %s\n", e->matrix ? "MATRIX" : "RELATION", e->name);
    for (int r = 0; r < e->nrows; r++) {
      if (e->matrix) for (int c = 0; c < e->ncol; c++) fprintf(f, c ? " %.17g" : "%.17g", e->mat[r * e->ncol + c]);
      else for (int a = 0; a < e->nattr; a++) fprintf(f, a ? "\t%s" : "%s", e->rows[r][a]);
      fputc('\n', f);
    }
  }
  fclose(f);
  if (rename(tmp, db->d01) != 0) return fail(errmsg, errl, "cannot replace %s%s", db->d01, "");
  return 0;
}

static int is_int(const char *t) { return strcmp(t, "INT ") == 0 || strcmp(t, "KINT") == 0; }
static int is_str(const char *t) { return strcmp(t, "STR ") == 0 || strcmp(t, "KSTR") == 0; }
static int is_real(const char *t) { return strcmp(t, "RSP ") == 0 || strcmp(t, "RDP ") == 0; }
static int is_array(const char *t) { return t[0] == 'A'; }
static int known_type(const char *t) { return is_int(t) || is_str(t) || is_real(t) || strcmp(t, "AINT") == 0 || strcmp(t, "ARSP") == 0 || strcmp(t, "ARDP") == 0; }

/* the string value of a field, blank-trimmed */
static void strval(char *out, size_t n, const char *s) {
  while (*s == ' ') s++;
  fstr(out, n, s, (int) strlen(s));
}

/* sort comparator state */
static Entity *sortE; static int sortN; static int sortIdx[64]; static int sortDesc[64];
static int cmp_rows(const void *pa, const void *pb) {
  char **a = *(char ***) pa, **b = *(char ***) pb;
  for (int k = 0; k < sortN; k++) {
    int i = sortIdx[k], c;
    if (is_str(sortE->attrs[i].type)) {
      char x[1024], y[1024]; strval(x, sizeof x, a[i]); strval(y, sizeof y, b[i]); c = strcmp(x, y);
    } else { double x = strtod(a[i], NULL), y = strtod(b[i], NULL); c = (x > y) - (x < y); }
    if (c) return sortDesc[k] ? -c : c;
  }
  return 0;
}

/* resolve the projection (8 characters per attribute name) into attribute indices */
static int projection(Entity *e, const char *proj, int *projl, int *idx, int maxn, char *errmsg, int *errl) {
  int n = 0; while (proj && n < *projl && proj[n]) n++;
  int np = (n + 7) / 8;
  if (np > maxn) return -fail(errmsg, errl, "too many projected attributes for %s%s", e->name, "");
  for (int k = 0; k < np; k++) {
    char an[16]; field(an, sizeof an, proj, n, 8, k);
    idx[k] = find_attr(e, an);
    if (idx[k] < 0) return -fail(errmsg, errl, "attribute %s not in relation %s", an, e->name);
  }
  return np;
}

static int relation(Db *db, const char *ent, int *entl, Entity **out, char *errmsg, int *errl) {
  char en[64]; fstr(en, sizeof en, ent, entl ? *entl : 0);
  Entity *e = find(db, en);
  if (!e || e->matrix) return fail(errmsg, errl, "relation %s not found in the database%s", en, "");
  *out = e; return 0;
}

int estimateqmem_(const char *db, int *dbl, const char *pw, int *pwl, const char *ent, int *entl,
                  const char *proj, int *projl, int *iwn, int *rwn, int *dwn, int *cwn, int *nentries,
                  char *errmsg, int *errl, const char *usr, int *usrl) {
  Db d; Entity *e; int idx[100];
  *iwn = *rwn = *dwn = *cwn = *nentries = 0;
  if (db_load(&d, db, dbl, pw, pwl, usr, usrl, errmsg, errl)) return ERR;
  if (relation(&d, ent, entl, &e, errmsg, errl)) { db_free(&d); return ERR; }
  int np = projection(e, proj, projl, idx, 100, errmsg, errl);
  if (np < 0) { db_free(&d); return ERR; }
  for (int k = 0; k < np; k++) {
    Attr *a = &e->attrs[idx[k]];
    int w = a->len * e->nrows;
    if (is_int(a->type) || strcmp(a->type, "AINT") == 0) *iwn += w;
    else if (strcmp(a->type, "RSP ") == 0 || strcmp(a->type, "ARSP") == 0) *rwn += w;
    else if (strcmp(a->type, "RDP ") == 0 || strcmp(a->type, "ARDP") == 0) *dwn += w;
    else if (is_str(a->type)) *cwn += w;
  }
  *nentries = e->nrows;
  db_free(&d); return 0;
}

int relationsort_(const char *db, int *dbl, const char *pw, int *pwl, const char *ent, int *entl, int *nattr,
                  const char *sorttypes, int *stl, const char *sortattrs, int *sal, char *errmsg, int *errl,
                  const char *usr, int *usrl) {
  Db d; Entity *e;
  if (db_load(&d, db, dbl, pw, pwl, usr, usrl, errmsg, errl)) return ERR;
  if (relation(&d, ent, entl, &e, errmsg, errl)) { db_free(&d); return ERR; }
  sortN = *nattr > 64 ? 64 : *nattr;
  for (int k = 0; k < sortN; k++) {
    char an[16], ty[16];
    field(an, sizeof an, sortattrs, *sal, 8, k);
    field(ty, sizeof ty, sorttypes, *stl, 4, k);
    sortIdx[k] = find_attr(e, an);
    if (sortIdx[k] < 0 || is_array(e->attrs[sortIdx[k]].type)) {
      db_free(&d); return fail(errmsg, errl, "cannot sort on attribute %s of %s", an, e->name);
    }
    sortDesc[k] = strncmp(ty, "DES", 3) == 0;
  }
  sortE = e;
  qsort(e->rows, (size_t) e->nrows, sizeof(char **), cmp_rows);
  int rc = db_save(&d, errmsg, errl);
  db_free(&d); return rc;
}

/* one condition on one row: 1 true, 0 false, -1 error */
static int eval_cond(Entity *e, char **row, int a, const char *op, const char *vt, int ci, float cr, double cd,
                     const char *cs, double mm) {
  const char *at = e->attrs[a].type;
  int c;
  if (strcmp(op, "MIN") == 0 || strcmp(op, "MAX") == 0) return strtod(row[a], NULL) == mm;
  if (is_str(at)) {
    if (strncmp(vt, "STR", 3) != 0) return -1;
    char x[1024]; strval(x, sizeof x, row[a]); c = strcmp(x, cs);
  } else {
    double x = strtod(row[a], NULL), y;
    if (strncmp(vt, "INT", 3) == 0) y = ci;
    else if (strncmp(vt, "RSP", 3) == 0) { y = cr; x = (float) x; }
    else if (strncmp(vt, "RDP", 3) == 0) y = cd;
    else return -1;
    c = (x > y) - (x < y);
  }
  if (strcmp(op, "EQ") == 0) return c == 0;
  if (strcmp(op, "NE") == 0) return c != 0;
  if (strcmp(op, "GT") == 0) return c > 0;
  if (strcmp(op, "LT") == 0) return c < 0;
  if (strcmp(op, "GE") == 0) return c >= 0;
  if (strcmp(op, "LE") == 0) return c <= 0;
  return -1;
}

int recsetc_(const char *db, int *dbl, const char *pw, int *pwl, const char *ent, int *entl,
             const char *cattr, int *cal, const char *crelop, int *crl, const char *cbool, int *cbl,
             int *cint, float *creal, double *cdbl, const char *cstr, int *csl, const char *cvtyp, int *cvl,
             const char *proj, int *projl, double *dret, float *fret, int *iret, char *sret, int *sretl,
             int *nattrout, int *nentriesgot, int *attrLength, char *attrType,
             char *errmsg, int *errl, const char *usr, int *usrl, int *recond) {
  Db d; Entity *e; int idx[25];
  *nattrout = *nentriesgot = 0;
  if (db_load(&d, db, dbl, pw, pwl, usr, usrl, errmsg, errl)) return ERR;
  if (relation(&d, ent, entl, &e, errmsg, errl)) { db_free(&d); return ERR; }
  int np = projection(e, proj, projl, idx, 25, errmsg, errl);
  if (np < 0) { db_free(&d); return ERR; }
  /* conditions: attribute index, operator, boolean, type and the value taken in order from its typed array */
  int nc = 0, ncal = 0;
  if (*recond == 1) { while (ncal < *cal && cattr[ncal]) ncal++; nc = (ncal + 7) / 8; }
  int *ca = calloc((size_t) nc + 1, sizeof(int)), *ci = calloc((size_t) nc + 1, sizeof(int));
  float *cr = calloc((size_t) nc + 1, sizeof(float)); double *cd = calloc((size_t) nc + 1, sizeof(double));
  double *mm = calloc((size_t) nc + 1, sizeof(double));
  char (*op)[8] = calloc((size_t) nc + 1, 8), (*bo)[8] = calloc((size_t) nc + 1, 8);
  char (*vt)[8] = calloc((size_t) nc + 1, 8), (*cs)[16] = calloc((size_t) nc + 1, 16);
  int ni = 0, nr = 0, nd = 0, ns = 0, rc = 0;
  for (int k = 0; k < nc && !rc; k++) {
    char an[16]; field(an, sizeof an, cattr, ncal, 8, k);
    field(op[k], 8, crelop, *crl, 4, k); field(bo[k], 8, cbool, *cbl, 4, k); field(vt[k], 8, cvtyp, *cvl, 4, k);
    if (vt[k][0] == 'K') memmove(vt[k], vt[k] + 1, strlen(vt[k]));   /* KINT/KSTR: keyed INT/STR */
    ca[k] = find_attr(e, an);
    if (ca[k] < 0 || is_array(e->attrs[ca[k]].type)) { rc = fail(errmsg, errl, "no condition on attribute %s of %s", an, e->name); break; }
    if (strncmp(vt[k], "INT", 3) == 0) ci[k] = cint ? cint[ni++] : 0;
    else if (strncmp(vt[k], "RSP", 3) == 0) cr[k] = creal ? creal[nr++] : 0;
    else if (strncmp(vt[k], "RDP", 3) == 0) cd[k] = cdbl ? cdbl[nd++] : 0;
    else if (strncmp(vt[k], "STR", 3) == 0) field(cs[k], 16, cstr, *csl, 8, ns++);
    else { rc = fail(errmsg, errl, "unsupported condition value type %s on %s", vt[k], an); break; }
    if (strcmp(op[k], "MIN") == 0 || strcmp(op[k], "MAX") == 0) {
      for (int r = 0; r < e->nrows; r++) {
        double x = strtod(e->rows[r][ca[k]], NULL);
        if (r == 0 || (op[k][1] == 'I' ? x < mm[k] : x > mm[k])) mm[k] = x;
      }
    }
  }
  int io = 0, fo = 0, dof = 0, so = 0;
  for (int r = 0; r < e->nrows && !rc; r++) {
    int sel = 1;
    for (int k = 0; k < nc; k++) {
      int v = eval_cond(e, e->rows[r], ca[k], op[k], vt[k], ci[k], cr[k], cd[k], cs[k], mm[k]);
      if (v < 0) { rc = fail(errmsg, errl, "invalid condition operator %s on %s", op[k], e->attrs[ca[k]].name); break; }
      sel = k == 0 ? v : (strcmp(bo[k], "OR") == 0 ? (sel || v) : (sel && v));
    }
    if (rc || !sel) continue;
    for (int k = 0; k < np; k++) {
      Attr *a = &e->attrs[idx[k]]; const char *s = e->rows[r][idx[k]]; char *q;
      if (is_int(a->type)) iret[io++] = (int) strtol(s, NULL, 10);
      else if (strcmp(a->type, "RSP ") == 0) fret[fo++] = strtof(s, NULL);
      else if (strcmp(a->type, "RDP ") == 0) dret[dof++] = strtod(s, NULL);
      else if (strcmp(a->type, "AINT") == 0) for (int j = 0; j < a->len; j++) { iret[io++] = (int) strtol(s, &q, 10); s = q; }
      else if (strcmp(a->type, "ARSP") == 0) for (int j = 0; j < a->len; j++) { fret[fo++] = strtof(s, &q); s = q; }
      else if (strcmp(a->type, "ARDP") == 0) for (int j = 0; j < a->len; j++) { dret[dof++] = strtod(s, &q); s = q; }
      else if (is_str(a->type) && so + a->len <= *sretl) {
        size_t n = strlen(s); if (n > (size_t) a->len) n = (size_t) a->len;
        memset(sret + so, ' ', (size_t) a->len); memcpy(sret + so, s, n); so += a->len;
      }
    }
    (*nentriesgot)++;
  }
  if (!rc) {
    for (int k = 0; k < np; k++) {
      Attr *a = &e->attrs[idx[k]];
      memcpy(attrType + 4 * k, known_type(a->type) ? a->type : "    ", 4);
      attrLength[k] = a->len;
    }
    *nattrout = np;
  } else *nentriesgot = 0;
  free(ca); free(ci); free(cr); free(cd); free(mm); free(op); free(bo); free(vt); free(cs);
  db_free(&d); return rc;
}

static int matrix(Db *db, const char *ent, int *entl, Entity **out, char *errmsg, int *errl) {
  char en[64]; fstr(en, sizeof en, ent, entl ? *entl : 0);
  Entity *e = find(db, en);
  if (!e || !e->matrix) return fail(errmsg, errl, "matrix %s not found in the database%s", en, "");
  *out = e; return 0;
}

int estmatqmem_(const char *db, int *dbl, const char *pw, int *pwl, const char *ent, int *entl,
                int *rwn, int *dwn, int *nrow, int *ncol, char *errmsg, int *errl, const char *usr, int *usrl) {
  Db d; Entity *e;
  *rwn = *dwn = *nrow = *ncol = 0;
  if (db_load(&d, db, dbl, pw, pwl, usr, usrl, errmsg, errl)) return ERR;
  if (matrix(&d, ent, entl, &e, errmsg, errl)) { db_free(&d); return ERR; }
  *nrow = e->nrows; *ncol = e->ncol; *dwn = e->nrows * e->ncol;
  db_free(&d); return 0;
}

/* a caller's format with exactly the conversions allowed (conv = allowed conversion letters, max = count) */
static int fmt_ok(const char *f, const char *conv, int max) {
  int n = 0;
  for (const char *p = f; *p; p++) {
    if (*p != '%') continue;
    if (p[1] == '%') { p++; continue; }
    p++;
    while (*p && strchr("-+ #0123456789.", *p)) p++;
    if (!*p || !strchr(conv, *p)) return 0;
    n++;
  }
  return n <= max;
}

/* writes <VOL>/<outfile>: header (its %s = matrix name), then per selected column a column header (its %d = column
   number) and one line per value (colFormat; with iprint > 0 the row number first); startFirstNonZero starts each
   column at its first non-zero row; addDummyRecord ends the file with a column header for column 0 */
int querymat_(const char *db, int *dbl, const char *pw, int *pwl, const char *ent, int *entl,
              int *colids, int *ncolids, int *rowids, int *nrowids, int *iprint, const char *outfile, int *outl,
              const char *hdrfmt, int *hl, const char *colhdrfmt, int *chl, const char *colfmt, int *cfl,
              int *startFirstNonZero, int *addDummyRecord, int *firstNonZeroRow, double *dvals, float *fvals,
              int *nrowRet, int *ncolRet, char *errmsg, int *errl, const char *usr, int *usrl) {
  Db d; Entity *e; char out[1024], hf[1024], chf[1024], cf[1024], u[4096], path[8192];
  (void) fvals;
  *nrowRet = *ncolRet = 0;
  if (db_load(&d, db, dbl, pw, pwl, usr, usrl, errmsg, errl)) return ERR;
  if (matrix(&d, ent, entl, &e, errmsg, errl)) { db_free(&d); return ERR; }
  fstr(out, sizeof out, outfile, *outl); fstr(hf, sizeof hf, hdrfmt, *hl);
  fstr(chf, sizeof chf, colhdrfmt, *chl); fstr(cf, sizeof cf, colfmt, *cfl);
  if (!fmt_ok(hf, "s", 1) || !fmt_ok(chf, "d", 1) || !fmt_ok(cf, "eEfgG", 1)) {
    db_free(&d); return fail(errmsg, errl, "invalid matrix output format for %s%s", e->name, "");
  }
  int nc = (colids && *ncolids > 0) ? *ncolids : e->ncol, nr = (rowids && *nrowids > 0) ? *nrowids : e->nrows;
  for (int k = 0; k < nc; k++) {
    int c = (colids && *ncolids > 0) ? colids[k] : k + 1;
    if (c < 1 || c > e->ncol) { db_free(&d); return fail(errmsg, errl, "column id out of range in matrix %s%s", e->name, ""); }
  }
  for (int k = 0; k < nr; k++) {
    int r = (rowids && *nrowids > 0) ? rowids[k] : k + 1;
    if (r < 1 || r > e->nrows) { db_free(&d); return fail(errmsg, errl, "row id out of range in matrix %s%s", e->name, ""); }
  }
  fstr(u, sizeof u, usr, *usrl);
  char *v = strstr(u, "VOL=");
  snprintf(path, sizeof path, "%s/%s", v ? v + 4 : ".", out);
  FILE *f = out[0] ? fopen(path, "w") : NULL;
  if (out[0] && !f) { db_free(&d); return fail(errmsg, errl, "cannot write matrix file %s%s", path, ""); }
  if (f && hf[0]) { fprintf(f, hf, e->name); fputc('\n', f); }
  for (int k = 0; k < nc; k++) {
    int c = (colids && *ncolids > 0) ? colids[k] : k + 1;
    int first = 0;
    for (int j = 0; j < nr && !first; j++) {
      int r = (rowids && *nrowids > 0) ? rowids[j] : j + 1;
      if (e->mat[(r - 1) * e->ncol + c - 1] != 0.0) first = j + 1;
    }
    firstNonZeroRow[k] = first;
    if (f && chf[0]) { fprintf(f, chf, c); fputc('\n', f); }
    for (int j = 0; j < nr; j++) {
      int r = (rowids && *nrowids > 0) ? rowids[j] : j + 1;
      double x = e->mat[(r - 1) * e->ncol + c - 1];
      if (dvals) dvals[k * nr + j] = x;
      if (!f || (*startFirstNonZero && (first == 0 || j + 1 < first))) continue;
      if (*iprint > 0) fprintf(f, "%8d ", r);
      fprintf(f, cf[0] ? cf : "%.6e", x); fputc('\n', f);
    }
  }
  if (f && *addDummyRecord) { if (chf[0]) fprintf(f, chf, 0); else fprintf(f, "0"); fputc('\n', f); }
  if (f) fclose(f);
  *nrowRet = nr; *ncolRet = nc;
  db_free(&d); return 0;
}

/* hinge moments are written by ASTROS as relation CSHINGEM; report when the run has none */
int gethingem_(const char *db, int *dbl, const char *pw, int *pwl, int *niter, char *errmsg, int *errl,
               const char *usr, int *usrl) {
  Db d; (void) niter;
  if (db_load(&d, db, dbl, pw, pwl, usr, usrl, errmsg, errl)) return ERR;
  int rc = find(&d, "CSHINGEM") ? 0 : fail(errmsg, errl, "no hinge moments (CSHINGEM) in database%s%s", "", "");
  if (rc) rc = INFO;
  db_free(&d); return rc;
}
